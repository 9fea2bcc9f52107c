/*
 * Modal chooser for a divisor: the buttons 1, 1/2, 1/3 and 1/4 store 1 to 4, and Other asks for a
 * number on a Numpad. Each choice is stored and the container closed. The static show() builds a
 * chooser, shows it in a Modal titled "/ " plus the name, and returns the stored value.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.util.ResourceBundle;

public class MultiplyItem extends Container {

    /**
     * Stays null unless a choice was stored, which show() then returns as no selection.
     */
    private Integer multiplier;
    private SelnotoButton whole = new SelnotoButton.Builder().setText("1").addActionListener(ev -> submit(1)).build();
    private SelnotoButton half = new SelnotoButton.Builder().setText("1/2").addActionListener(ev -> submit(2)).build();
    private SelnotoButton third = new SelnotoButton.Builder().setText("1/3").addActionListener(ev -> submit(3)).build();
    private SelnotoButton quarter = new SelnotoButton.Builder().setText("1/4").addActionListener(ev -> submit(4)).build();
    private SelnotoButton other = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("OTHER").toUpperCase())
            .setIcon("other-icon-2")
            .addActionListener(ev -> submit(Numpad.getNumber(ResourceBundle.getInstance().getString("OTHER"), 1, 2))).build();


    public MultiplyItem() {
        super(BoxLayout.y());
        setSameHeight(whole, half, third, quarter, other);
        addAll(whole, half, third, quarter, other);
    }

    /**
     * A null result from the Numpad closes the chooser without storing a value.
     */
    private void submit(Long m) {
        if(m == null) {
            Utilities.close(this);
        } else {
            submit(m.intValue());
        }
    }

    private void submit(int m) {
        multiplier = m;
        Utilities.close(this);
    }

    /**
     * Returns the number selected by the user
     */
    private Integer getMultiplier() {
        return multiplier;
    }

    public static Integer show(String name) {
        MultiplyItem multiplyItem = new MultiplyItem();
        new Modal("/ " + name, multiplyItem).show();
        // Read right after show() returns; null unless a button stored a value by then.
        return multiplyItem.getMultiplier();
    }

}
