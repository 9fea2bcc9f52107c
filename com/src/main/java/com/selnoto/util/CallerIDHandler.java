package com.selnoto.util;

import com.selnoto.device.CallData;

import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Contract for tracking current calls by line number and telling CallerIdChangeListeners when they
 * change.
 */
public interface CallerIDHandler {
    /**
     * Key read by init. The adapter treats any value other than a case-insensitive "true" as off.
     */
    String PARAM_DEBUG = "debug";
    int ID = 0;
    int LINE_NUMBER = 1;
    int INBOUND_OUTBOUND = 2;
    int START_END = 3;
    int DURATION = 4;
    int RING_TYPE = 5;
    int CALL_DATE = 6;
    int PHONE = 7;
    int NAME = 8;
    int NAME_MATCH = 9;
    int PROCESSED = 10;
    int PARENT_ID = 11;
    int EXTENSION = 12;

    interface CallerIdChangeListener {
        void fireChange(EventObject event);
    }

    void init(Map params);

    void start();

    void shutdown();

    boolean isDebug();

    void doTask() throws Exception;

    void process(CallData callData);

    boolean isInUse(int lineNum);

    CallData getCallData(int line);

    TreeSet<CallData> getCurrentCallsList();

    /**
     * Set the list of current calls
     *
     * @param lines The list of current calls
     */
    void setCurrentCallList(TreeSet<CallData> lines);

    /**
     * Return the list of current line stored in a vector larger than or equal to the max number of current lines
     *
     * @return the list of current line stored in a vector larger than or equal to the max number of current lines
     */
    Vector getCurrentLines();

    /**
     * Return the number of the highest current line
     *
     * @return the number of the highest current line
     */
    int getMaxLineNumber();

    void addEventListener(CallerIdChangeListener listener);

    void removeEventListener(CallerIdChangeListener listener);

    void removeEventListeners();

    void fireEvent(CallData callData);

    /**
     * force sends the event even when this handler is not the master.
     */
    void fireEvent(CallData callData, boolean force);

    void fireChange();

    boolean isMaster();

    void setMaster(boolean master);
}
