/*
 * Presents a modal grid of the checked-out order's seats and returns the seat the user taps. The
 * constructor fetches seat info from the server, lays out one button per seat in a near-square
 * grid, disables seats marked paid and wires the others to submit, which records the seat and
 * closes the modal.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.SeatInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class SplitBySeats extends Container {
    private Integer seat;

    private SplitBySeats() {
        super(new BorderLayout());
        Container container = new Container();
        // If the request fails or the first mappable is not a SeatInfo, the modal shows an empty
        // container.
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/seatInfo");
            Mappable mappable = response.getMappable();
            if (mappable instanceof SeatInfo) {
                ArrayList<SeatInfo> seatInfos = new ArrayList(response.getMappables());
                // The grid side is the rounded-up square root of the seat count, so 5 seats give a
                // 3 by 3 grid with four empty cells.
                int size = (int)Math.ceil(Math.sqrt(seatInfos.size()));
                container.setLayout(new GridLayout(size, size));
                for (SeatInfo seatInfo : seatInfos) {
                    SelnotoButton button = new SelnotoButton.Builder().setText(Integer.toString(seatInfo.getSeat())).setFont(Utilities.font(Configuration.getLargeFontSize())).build();
                    if (seatInfo.isPaid()) {
                        button.setEnabled(false);
                    } else {
                        button.addActionListener(ev -> {
                            submit(seatInfo.getSeat());
                        });
                    }
                    container.add(button);
                }

            }
        } catch (Exception e) {  
            Log.e(e);
        }
        add(BorderLayout.CENTER, container);
    }
    
    private void submit(int seat) {
        this.seat = seat;
        Utilities.close(this);
    }
    
    private Integer getSeat() {
        return seat;
    }
    
    /**
     * The seat is read once Modal.show returns; it stays null unless a seat button was pressed,
     * for example when the modal is closed another way.
     */
    public static Integer show() {
         SplitBySeats splitBySeats = new SplitBySeats();
         new Modal(ResourceBundle.getInstance().getString("SPLIT_BY_SEATS"), splitBySeats).show();
         return splitBySeats.getSeat();
    }
    
}
