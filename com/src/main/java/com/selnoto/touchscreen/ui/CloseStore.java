package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * The close-store request. Closing is retried after each prompt the store answers with; the flags
 * record what the user already confirmed, so the retry does not ask again. A null closing message
 * means none was asked for yet, while an empty one is a given answer.
 */
public class CloseStore extends MappableAdapter {
    protected boolean checkedSynchronization;
    protected boolean confirmedUnadjustedTips;
    protected boolean confirmedClockOutUsers;
    protected String closingMessage;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setCheckedSynchronization(factory.getBoolean(map, "checkedSynchronization"));
        setConfirmedUnadjustedTips(factory.getBoolean(map, "confirmedUnadjustedTips"));
        setConfirmedClockOutUsers(factory.getBoolean(map, "confirmedClockOutUsers"));
        setClosingMessage(factory.getString(map, "closingMessage"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "checkedSynchronization", isCheckedSynchronization());
        factory.put(map, "confirmedUnadjustedTips", getConfirmedUnadjustedTips());
        factory.put(map, "confirmedClockOutUsers", isConfirmedClockOutUsers());
        factory.put(map, "closingMessage", getClosingMessage());
        return map;
    }

    public boolean isCheckedSynchronization() {
        return checkedSynchronization;
    }

    public void setCheckedSynchronization(boolean checkedSynchronization) {
        this.checkedSynchronization = checkedSynchronization;
    }

    public boolean getConfirmedUnadjustedTips() {
        return confirmedUnadjustedTips;
    }

    public void setConfirmedUnadjustedTips(boolean confirmedUnadjustedTips) {
        this.confirmedUnadjustedTips = confirmedUnadjustedTips;
    }

    public boolean isConfirmedClockOutUsers() {
        return confirmedClockOutUsers;
    }

    public void setConfirmedClockOutUsers(boolean confirmedClockOutUsers) {
        this.confirmedClockOutUsers = confirmedClockOutUsers;
    }

    public String getClosingMessage() {
        return closingMessage;
    }

    public void setClosingMessage(String closingMessage) {
        this.closingMessage = closingMessage;
    }
}
