/*
 * Shows the terminal state in the status bar: a button with the terminal name and a status icon,
 * plus a label with the number of unreachable terminals. It draws FormManager's current terminal
 * status when initialized, then listens on FormManager.WSSERVICE and redraws for each
 * TerminalStatus event. Tapping the button opens StatusWindow.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.TerminalStatus;

public class StatusButton extends Container implements EventMessageListener {

    private final PlainButton button = new PlainButton();
    private final Label label = new Label();
    private final int m = Utilities.getMargin();
    
    public StatusButton() {
        super(new BorderLayout());

        button.setTextPosition(Component.BOTTOM);
        
        button.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize(), "MainBold"));
        button.getAllStyles().setFgColor(0xffffff);
        button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        button.getAllStyles().setPadding(m, m, m, m); 
        
        label.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize(), "MainBold"));
        label.getAllStyles().setFgColor(0xffffff);
        label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        label.getAllStyles().setPaddingLeft(m); 
          
        button.addActionListener(ev -> StatusWindow.show());
        
        add(BorderLayout.WEST, label);
        add(BorderLayout.EAST, button);
                
    }

    /**
     * The label is cleared first so that a count from an earlier status does not remain. A closed
     * store takes precedence: its door icon turns orange when any terminal is unreachable, but no
     * count is shown. An open terminal with an invalid IP or unreachable peers gets the disable
     * icon, and the count appears only in the unreachable case.
     */
    private void setIcon(TerminalStatus terminalStatus) {
        
        button.setText(terminalStatus.getTerminalName());                
        label.setText("");        
        
        if (!terminalStatus.isOpen()) {
            button.setIcon(Utilities.getIcon("close-door", terminalStatus.getTerminalsNotReachable().size() > 0 ? 0xffa500 : 0xffffff, Configuration.getStatusBarFontSize() * 4f));
        } else if (!terminalStatus.isHasValidIP() ||
                !terminalStatus.getTerminalsNotReachable().isEmpty()) {
            button.setIcon(Utilities.getIcon("disable", 0xffffff, Configuration.getStatusBarFontSize() * 4f));                
            if (terminalStatus.getTerminalsNotReachable().size() > 0) {
                label.setText(Integer.toString(terminalStatus.getTerminalsNotReachable().size()));
            }
        } else {
            button.setIcon(Utilities.getIcon("system-status", 0xffffff, Configuration.getStatusBarFontSize() * 4f));                
        }        
    
    }
    
    @Override
    protected void initComponent() {
        // Registering here is paired with removal in deinitialize, so events arrive only while the
        // component is initialized.
        super.initComponent();      
        setIcon(FormManager.getTerminalStatus());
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
            // Events can arrive off the EDT, so the redraw is queued onto it with callSerially.
            Display.getInstance().callSerially(() -> setIcon(terminalStatus));
        }
    }
    
}
