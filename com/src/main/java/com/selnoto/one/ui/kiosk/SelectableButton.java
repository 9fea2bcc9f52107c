/*
 * Contract for kiosk buttons carrying a Mappable, a quantity, a description component, text and
 * selected and enabled states.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Component;
import com.selnoto.db.Mappable;

public interface SelectableButton {
    Mappable getMappable();
    void setDescription(Component description);
    void setText(String text);
    void setSelected(boolean selected);
    void setEnabled(boolean enabled);
    int getQuantity();
}
