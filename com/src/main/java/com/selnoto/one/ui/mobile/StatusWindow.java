/*
 * Shows a modal summary of terminal status: terminal, store and user details, plus lists of
 * unreachable terminals, cashed-in drawers and users not cashed out. getContainer builds the whole
 * body from one TerminalStatus. The body is first built during field initialization from
 * FormManager's current status. It is rebuilt from scratch on every TerminalStatus event received
 * while the window is initialized. The constructor is private, so show() is the only way to open
 * the window, wrapped in a Modal; OK closes it and the health button opens the health view.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.util.ResourceBundle;

public class StatusWindow extends Container implements EventMessageListener {

    private final int m = Utilities.getMargin();
    /**
     * This field must stay after m, because field initializers run in declaration order and
     * getContainer reads m, which would still be 0 if this line came first. The body already
     * exists when the constructor body runs, so the constructor can add it directly.
     */
    private Container container = getContainer(FormManager.getTerminalStatus());
    
    private StatusWindow() {
        super(new BorderLayout());
        
        SelnotoButton ok = SelnotoButton.Builder.ok().
            addActionListener(ev -> Utilities.close(this)).
            build();
        
        SelnotoButton health = new SelnotoButton.Builder().
            addActionListener(ev -> Health.show()).
            setText(com.selnoto.util.ResourceBundle.getInstance().getString("HEALTH").toUpperCase()).
            setIcon("system-status").
            build();
        
        // Both buttons are given the same size so the centred pair matches.
        setSameSize(ok, health);
                
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok, health));

    }
    
    /**
     * Sections are appended from top to bottom in a vertically scrolling box. The order is:
     * terminal, unreachable terminals if any, store, and user if a user name is present. Only
     * while the store is open do the cashed-in drawers and the users not cashed out follow, each
     * when its list is non-empty. Headers use the large bold font and a Divider built with m/4;
     * entries use the status-bar font size.
     */
    private Container getContainer(TerminalStatus terminalStatus) {
           
        // The terminal icon reflects only IP validity; unreachable peers are listed in their own
        // section below.
        Image terminalIcon = Utilities.getIcon(terminalStatus.isHasValidIP() ? "system-status" : "disable", 0x0890c7, Configuration.getStatusBarFontSize() * 2f);
        Container container = new Container(BoxLayout.y());
        
        Label terminalInfo = new Label(terminalStatus.getTerminalName() + (terminalStatus.isMaster() ? " (MASTER)" : ""), terminalIcon);
        Label storeInfo = new Label(terminalStatus.getStoreName() +
                (!terminalStatus.isOpen() ? " (" + com.selnoto.util.ResourceBundle.getInstance().getString("STORE_CLOSED").toUpperCase() + ")" : ""));
        
        Font font = Utilities.font(Configuration.getStatusBarFontSize());
    
        Label terminalHeader = new Label(com.selnoto.util.ResourceBundle.getInstance().getString("TERMINAL").toUpperCase());
        Label storeHeader = new Label("STORE");
        Divider terminalDiv = new Divider(m/4);
        Divider storeDiv = new Divider(m/4);

        Font headerFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
        container.setScrollableY(true);
        container.setScrollVisible(false);
        
        terminalHeader.getAllStyles().setFont(headerFont);
        terminalHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        terminalHeader.getAllStyles().setAlignment(Component.CENTER);
        storeHeader.getAllStyles().setFont(headerFont);
        storeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        storeHeader.getAllStyles().setAlignment(Component.CENTER);
        storeHeader.getAllStyles().setMarginTop(m);
        terminalDiv.getAllStyles().setBgColor(Utilities.FONT_COLOR);
        storeDiv.getAllStyles().setBgColor(Utilities.FONT_COLOR);

        terminalInfo.setTextPosition(Component.RIGHT);
        terminalInfo.getAllStyles().setFont(font);
        terminalInfo.getAllStyles().setFgColor(Utilities.FONT_COLOR);                    
        terminalInfo.getAllStyles().setMarginBottom(m);
        
        storeInfo.getAllStyles().setFont(font);
        storeInfo.getAllStyles().setFgColor(Utilities.FONT_COLOR);                    
        storeInfo.getAllStyles().setMarginBottom(m);

        container.addAll(terminalHeader, terminalDiv, FlowLayout.encloseCenter(terminalInfo));
        
        if (!terminalStatus.getTerminalsNotReachable().isEmpty()) {
            Label unreachableHeader = new Label(com.selnoto.util.ResourceBundle.getInstance().getString("NOT_REACHABLE").toUpperCase());
            Divider unreachableDiv = new Divider(m/4);
            // Auto-fit lets the grid choose its column count from the available width, so a long
            // list spreads over several columns.
            GridLayout layout = new GridLayout(1);
            Container unreachableBox = new Container(layout);

            unreachableHeader.getAllStyles().setFont(headerFont);
            unreachableHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            unreachableHeader.getAllStyles().setAlignment(Component.CENTER);
            unreachableHeader.getAllStyles().setMarginTop(m);
            unreachableDiv.getAllStyles().setBgColor(Utilities.FONT_COLOR);
            
            layout.setAutoFit(true);
            
            // One label is added per unreachable terminal name, each with the disable icon.
            for (String terminalName : terminalStatus.getTerminalsNotReachable()) {           
                Label label = new Label(terminalName, Utilities.getIcon("disable", 0x0890c7, Configuration.getStatusBarFontSize() * 2f));
                label.setTextPosition(Component.RIGHT);
                label.getAllStyles().setFont(font);
                label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                unreachableBox.add(label);
            }
            container.addAll(unreachableHeader, unreachableDiv, unreachableBox);
        }
        
        container.addAll(storeHeader, storeDiv, FlowLayout.encloseCenter(storeInfo));
        if (terminalStatus.getUserName() != null) {
            Label userHeader = new Label(com.selnoto.util.ResourceBundle.getInstance().getString("USER").toUpperCase());
            Divider userDiv = new Divider(m/4);
            // Because of the parentheses, toUpperCase applies only to the " | job title" suffix,
            // so the user name keeps its own case. With no job title, the name is shown alone.
            Label userInfo = new Label(terminalStatus.getUserName() + 
                    (terminalStatus.getJobTitle() != null ? " | " + terminalStatus.getJobTitle() : "").toUpperCase());

            userHeader.getAllStyles().setFont(headerFont);
            userHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            userHeader.getAllStyles().setAlignment(Component.CENTER);
            userHeader.getAllStyles().setMarginTop(m);
            userDiv.getAllStyles().setBgColor(Utilities.FONT_COLOR);
            
            userInfo.getAllStyles().setFont(font);
            userInfo.getAllStyles().setFgColor(Utilities.FONT_COLOR);                    
            userInfo.getAllStyles().setMarginBottom(m);
            
            container.addAll(userHeader, userDiv, FlowLayout.encloseCenter(userInfo));            
        
        }
        
        // A closed store skips both cash-out sections, even when their lists are non-empty.
        if (terminalStatus.isOpen()) {
            if (!terminalStatus.getCashedInCashDrawers().isEmpty()) {
                GridLayout layout = new GridLayout(1);
                Container drawerBox = new Container(layout);
                Divider drawerDiv = new Divider(m / 4);
                Label drawerHeader = new Label((com.selnoto.util.ResourceBundle.getInstance().getString("CASH_OUT") + ": " +
                        com.selnoto.util.ResourceBundle.getInstance().getString("CASH_DRAWERS")).toUpperCase());

                drawerHeader.getAllStyles().setFont(headerFont);
                drawerHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                drawerHeader.getAllStyles().setAlignment(Component.CENTER);
                drawerHeader.getAllStyles().setMarginTop(m);
                drawerDiv.getAllStyles().setBgColor(Utilities.FONT_COLOR);

                layout.setAutoFit(true);

                for (String cashDrawer : terminalStatus.getCashedInCashDrawers()) {
                    Label label = new Label(cashDrawer, Utilities.getIcon("cash-mgt", 0x0890c7, Configuration.getStatusBarFontSize() * 2f));
                    label.setTextPosition(Component.RIGHT);
                    label.getAllStyles().setFont(font);
                    label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    drawerBox.add(label);
                }
                container.addAll(drawerHeader, drawerDiv, drawerBox);            
            }

            if (!terminalStatus.getUsersNotCashedOut().isEmpty()) {
                GridLayout layout = new GridLayout(1);
                Container usersBox = new Container(layout);
                Divider usersDiv = new Divider(m / 4);
                Label usersHeader = new Label((com.selnoto.util.ResourceBundle.getInstance().getString("CASH_OUT") + ": " +
                        com.selnoto.util.ResourceBundle.getInstance().getString("USERS")).toUpperCase());

                usersHeader.getAllStyles().setFont(headerFont);
                usersHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                usersHeader.getAllStyles().setAlignment(Component.CENTER);
                usersHeader.getAllStyles().setMarginTop(m);
                usersDiv.getAllStyles().setBgColor(Utilities.FONT_COLOR);

                layout.setAutoFit(true);

                for (String user : terminalStatus.getUsersNotCashedOut()) {
                    Label label = new Label(user, Utilities.getIcon("admin", 0x0890c7, Configuration.getStatusBarFontSize() * 2f));
                    label.setTextPosition(Component.RIGHT);
                    label.getAllStyles().setFont(font);
                    label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    usersBox.add(label);
                }
                container.addAll(usersHeader, usersDiv, usersBox);            
            }
        }
        
        container.getAllStyles().setMargin(m, m, m, m);
        return container;
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // deinitialize removes this listener, so a window that is no longer shown stops
        // rebuilding.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof TerminalStatus) {
            TerminalStatus terminalStatus = (TerminalStatus)event.getMappable();
            // On the EDT, the old body is detached, a new one is built from the event's status and
            // placed in the centre, and revalidate lays it out. Rebuilding the whole body means
            // sections appear or disappear as the status changes.
            Display.getInstance().callSerially(() -> {
                container.remove();
                container = getContainer(terminalStatus);
                add(BorderLayout.CENTER, container);
                revalidate();
            });
        }
    }
        
    public static void show() {
        // Each call builds a new window from FormManager's current status.
        new Modal(new StatusWindow()).show(95, 95);
    }

}
