/*
 * Runs a modal amount entry: a currency numpad, plus a column of buttons that quick-add fixed
 * amounts or round the amount up. Amounts are whole hundredths, so the 1.00 button adds 100. show
 * builds the container and opens it in a Modal. It returns the parsed numpad input only if the
 * Enter action ran submit; otherwise it returns null.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

public class PayAmount extends Container {
    private final int margin = Utilities.getMargin();
    private Numpad numpad = new Numpad();
    private boolean firstAdd = true;
    private boolean submitted;

    private PayAmount(Long init) {
        super(new BorderLayout());
        SelnotoButton add1 = new SelnotoButton.Builder().setText("1.00").addActionListener((e) -> add(100)).setMargin(0,margin/4,margin/2,0).build();
        SelnotoButton add5 = new SelnotoButton.Builder().setText("5.00").addActionListener((e) -> add(500)).setMargin(margin/4,margin/4,margin/2,0).build();
        SelnotoButton add10 = new SelnotoButton.Builder().setText("10.00").addActionListener((e) -> add(1000)).setMargin(margin/4,margin/4,margin/2,0).build();
        SelnotoButton add20 = new SelnotoButton.Builder().setText("20.00").addActionListener((e) -> add(2000)).setMargin(margin/4,margin/4,margin/2,0).build();
        SelnotoButton add100 = new SelnotoButton.Builder().setText("100.00").addActionListener((e) -> add(10000)).setMargin(margin/4,margin/4,margin/2,0).build();
        SelnotoButton nextUp = new SelnotoButton.Builder().setText("NEXT UP").addActionListener((e) -> nextUp()).setMargin(margin/4,0,margin/2,0).build();
        numpad.setFilter(Numpad.CURRENCY);
        numpad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", (e) -> {
            submit();
        });
        if(init != null) {
            // The starting value becomes only a hint, not the input, so the input stays empty
            // until the user types or presses a quick-add button.
            numpad.setHint(String.valueOf(init));
        }
        add(BorderLayout.CENTER, numpad);
        add(BorderLayout.EAST, GridLayout.encloseIn(1, add1, add5, add10, add20, add100, nextUp));
    }

    private void submit() {
        // Set before closing so that show, which reads isSubmitted after the modal, sees it. Any
        // other way of closing leaves it false, and show returns null.
        submitted = true;
        Utilities.close(this);
    }

    // The first quick-add replaces the initial input instead of adding to it
    private void add(long val) {
        // Example: a first press of 5.00 sets 500, and a later 10.00 press reads 500 back and sets
        // 1500. On later presses with empty input, getAmount is null and the press changes
        // nothing.
        Long oldAmount = firstAdd ? Long.valueOf(0L) : getAmount();
        if(oldAmount != null) {
            numpad.setInput(String.valueOf(oldAmount+val));
        }
        firstAdd = false;
    }

    // Rounds the amount up to the next whole unit
    private void nextUp() {
        Long oldAmount = getAmount();
        // Exact multiples of 100 are left unchanged. Otherwise 1234 becomes (1234+99)/100*100 =
        // 1300.
        if(oldAmount != null && oldAmount % 100 != 0) {
            numpad.setInput(String.valueOf((oldAmount + 99)/100 * 100));
        }
    }

    private Long getAmount() {
        String number = numpad.getInput();
        // Null or empty input maps to null, which add, nextUp and show treat as no amount.
        return number == null || number.isEmpty() ? null : Formatter.parseAmount(number);
    }

    private boolean isSubmitted() {
        return submitted;
    }

    public static Long show(Long init) {
        PayAmount payAmount = new PayAmount(init);
        new Modal(ResourceBundle.getInstance().getString("AMOUNT"), payAmount).show();
        return payAmount.isSubmitted() ? payAmount.getAmount() : null;
    }

}
