/*
 * Gets an item weight from an attached scale, from numpad entry, or from either one minus a
 * configured SCALE_ADJUST_ amount. Weights are integers with four implied decimals (log10(10000)),
 * and TS_SCALE_DECIMAL_POINTS sets how many are shown or typed. With a scale, initComponent starts
 * weightLoop on FormManager.THREAD, which keeps the latest reading in weight and refreshes the
 * buttons until the container leaves the screen or a value is submitted. weightLock guards weight
 * between that loop and the button handlers, and show() decides whether to open this modal at all.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.util.MathUtil;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class GetWeight extends Container {
    
    /**
     * Number of digits shown on the weight button and typed on the numpad, default 2; stored
     * weights always keep four.
     */
    private final int decimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
    private final ArrayList<SelnotoButton> adjustButtons = new ArrayList<>();
    private final Object weightLock = new Object();
    private SelnotoButton weightButton;
    private Manager.Weight weight;
    private volatile boolean submitted;
    private volatile boolean onScreen;
    
    private GetWeight() {
        super(new BorderLayout());
        ArrayList<Component> buttons = new ArrayList<>();
        SelnotoButton manual = new SelnotoButton.Builder()
                .setText(ResourceBundle.getInstance().getString("MANUAL"))
                .addActionListener(ev -> manual())
                .build();
        buttons.add(manual);
        // Keys ending in _NAME hold a button label. Every other SCALE_ADJUST_ key holds an integer
        // amount in stored weight units, which is also kept as the button id for the loop's
        // comparison.
        for(String key : Manager.getStore().getParamKeySet("SCALE_ADJUST_")) {
            if (!key.endsWith("_NAME")) {
                SelnotoButton button = new SelnotoButton();
                final int adjust = Integer.parseInt(Manager.getStore().getParam(key));
                button.setText(Manager.getStore().getParam(key + "_NAME"));
                button.addActionListener(ev -> adjust(adjust));
                button.setId(adjust);
                // Without a scale the adjust buttons start enabled because they ask for a manual
                // weight. With a scale they wait until a reading reaches their amount.
                button.setEnabled(!Manager.hasScale());
                buttons.add(button);
                adjustButtons.add(button);
            }
        }
        add(BorderLayout.CENTER, new VButtonBar(buttons));
        if(Manager.hasScale()) {
            weightButton = new SelnotoButton.Builder()
                    .setText(Formatter.formatDecimalPoints(0, decimalPoints, true))
                    .setTextPosition(Component.BOTTOM)
                    .setIcon("scale")
                    .addActionListener(ev -> submit())
                    .build();
            add(BorderLayout.NORTH, FlowLayout.encloseCenter(weightButton));
            buttons.add(weightButton);
            setSameWidth(buttons.toArray(new Component[buttons.size()]));
        }
    }
    
    private void manual() {
        Manager.Weight w = getManual();
        if(w != null) {
            synchronized(weightLock) {
                weight = w;
                submit();
            }
        }
    }
    
    /**
     * Without a scale, a fresh manual entry replaces weight and is discarded if it is below the
     * amount; with a scale, the last polled reading is used. Example: 15000 with adjust 500
     * becomes 14500 and is submitted, while 400 with adjust 500 submits nothing and the modal
     * stays open.
     */
    private void adjust(final int adjust) {
        boolean manual = false;
        synchronized(weightLock) {
            if(!Manager.hasScale()) {
                weight = getManual();
                manual = true;
                if(weight != null && weight.getWeight() < adjust) {
                    weight = null;
                }
            }
            if(weight != null && weight.getWeight() >= adjust) {
                // The result is flagged manual only when it came from the numpad.
                weight = new Manager.Weight(weight.getWeight() - adjust, manual);
                submit();
            }
        }
    }
    
    private void submit() {
        submitted = true;
        Utilities.close(this);
    }
    
    private void weightLoop() {
        while(onScreen && !submitted) {
            Status status = new Status();
            Manager.Weight w = Manager.getWeight(0, false, status);
            if(status.isSuccess() && w != null) {
                synchronized(weightLock) {
                    // The flags are checked again under the lock so that a reading arriving after
                    // submit or close cannot replace the chosen weight.
                    if(onScreen && !submitted) {
                        weight = w;
                        int defaultDecimalPoints = (int)MathUtil.log10(10000);
                        String s = Formatter.formatDecimalPoints(weight.getWeight(), defaultDecimalPoints, true);
                        // The value is formatted with four decimals and the extra digits are cut
                        // off the end, so it is truncated, not rounded. With a setting of 2, two
                        // characters are removed.
                        if(defaultDecimalPoints != decimalPoints) {
                            s = s.substring(0, s.length() - (defaultDecimalPoints - decimalPoints));
                        }
                        final String weightString = s;
                        // Button updates go to the EDT. An adjust button is enabled only once the
                        // weight is at least its id.
                        Display.getInstance().callSerially(() -> {
                            weightButton.setText(weightString);
                            for(SelnotoButton button : adjustButtons) {
                                button.setEnabled(weight.getWeight() >= button.getId());
                            }
                        });
                    }
                }
            }
        }
    }
    
    public Manager.Weight getWeight() {
        synchronized(weightLock) {
            return weight;
        }
    }
    
    public boolean isSubmitted() {
        return submitted;
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        onScreen = true;
        if(weightButton != null) {
            FormManager.THREAD.run(()->weightLoop());
        }
    }

    @Override
    protected void deinitialize() {
        // Clearing onScreen ends weightLoop on its next check.
        onScreen = false;
        super.deinitialize();
    }
    
    private static Manager.Weight getManual() {
        int decimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
        int defaultDecimalPoints = (int)MathUtil.log10(10000);
        Manager.Weight weight = null;
        Long w = Numpad.getDecimal(ResourceBundle.getInstance().getString("MANUAL"), decimalPoints, 0l);
        if(w != null) {
            if(defaultDecimalPoints != decimalPoints) {
                // A value typed with decimalPoints decimals is scaled up to four: 150 at 2
                // decimals (1.50) becomes 150 × 100 = 15000.
                w = Math.round(w * MathUtil.pow(10, defaultDecimalPoints - decimalPoints));
            }
            weight = new Manager.Weight(w.intValue(), true);
        }
        return weight;
    }
    
    public static Manager.Weight show() {
        Manager.Weight weight = null;
        // The modal is used only when TS_SCALE_MANUAL is on and there is a scale or at least one
        // adjust key. Its weight is returned only if a value was submitted, so closing the modal
        // yields null.
        if(Configuration.getBooleanParam(Manager.getTerminal(), Manager.getStore(), "TS_SCALE_MANUAL") && (Manager.hasScale() || !Manager.getStore().getParamKeySet("SCALE_ADJUST_").isEmpty())) {
            GetWeight getWeight = new GetWeight();
            new Modal(ResourceBundle.getInstance().getString("WEIGHT"), getWeight).show();
            weight = getWeight.isSubmitted() ? getWeight.getWeight() : null;
        } else if(Manager.hasScale()) {
            Status status = new Status();
            Manager.Weight w = Manager.getWeight(0, false, status);
            if(status.isSuccess()) {
                weight = w;
            } else {
                new Notification(ResourceBundle.getInstance().getString("ERROR"), status.getMessage()).show();
            }
        } else {
            weight = getManual();
        }
        return weight;
    }
    
}
