/*
 * Shows a Modal with a message and a whole-second countdown. When the count reaches zero it swaps
 * the number for a progress spinner and a please-wait message, then runs the given Runnable. A
 * java.util.Timer ticks on its own thread and posts each label update to the Codename One UI
 * thread through callSerially, so the Runnable also runs on that thread. stop cancels the timer,
 * letting a caller end the countdown before the Runnable fires.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

import java.util.Timer;
import java.util.TimerTask;

public class Countdown extends Modal {

    private final Timer timer;
    private final int m = Utilities.getMargin();
    public Countdown(String titleText, String message, int durationMs, Runnable runnable, boolean showButton) {
        super(titleText);
        // Rounds up so a partial second still counts: 2500 ms starts the label at 3.
        int seconds = (int)Math.ceil(durationMs / 1000.0);
        Container container = new Container(new BorderLayout());
        Container boxY = new Container(BoxLayout.y());
        Label label = new Label(Integer.toString(seconds));
        SpanLabel spanLabel = new SpanLabel(message);
        // OK only disposes the dialog, and it is added only when showButton is true.
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> dispose()).build();
        // The first tick is delayed by the sub-second remainder (a full second when there is none),
        // and later ticks come every 1000 ms. For 2500 ms the label shows 2 at 500, 1 at 1500 and 0 at 2500.
        int roundedDown = Math.max(seconds - 1, 0) * 1000;
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize(), "MainBold"));
        label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        label.getAllStyles().setAlignment(Component.CENTER);
        spanLabel.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        spanLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        spanLabel.getAllStyles().setMarginBottom(m);
        spanLabel.getAllStyles().setMarginTop(m);
        ok.getAllStyles().setMarginTop(m);
        boxY.addAll(spanLabel, label);

        container.add(BorderLayout.CENTER, boxY);
        if (showButton) {
            container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        }
        timer = new Timer();
        try {
            timer.scheduleAtFixedRate(new TimerTask() {
                int s = seconds;
                boolean finished;
                @Override
                public void run() {
                    // Decremented on the timer thread; the UI work below runs later on the UI
                    // thread.
                    --s;
                    Display.getInstance().callSerially(()->{
                        // A tick queued through callSerially before the cancel can still arrive;
                        // this flag turns it into a no-op after the final one.
                        if (finished) {
                            return;
                        }
                        label.setText(Integer.toString(s));
                        if (s <= 0) {
                            finished = true;
                            timer.cancel();
                            InfiniteProgress infiniteProgress = new InfiniteProgress();
                            infiniteProgress.setAnimation(Utilities.getIcon("refresh", Utilities.FONT_COLOR, (float)Configuration.getLargeFontSize()));
                            label.remove();
                            spanLabel.setText(ResourceBundle.getInstance().getString("EXIT_PLEASE_WAIT"));
                            boxY.add(FlowLayout.encloseCenter(infiniteProgress));
                            Countdown.this.revalidate();
                            // Runs after the layout change, so the spinner and wait message are in
                            // place while the Runnable works.
                            runnable.run();
                        }
                    });
                }
            }, durationMs - roundedDown, 1000);
        } catch(Exception e) {
            Log.e(e);
        }
        setContent(container); 
    }

    public void stop() {
        timer.cancel();
    }
}
