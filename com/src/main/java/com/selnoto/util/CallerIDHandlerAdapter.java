package com.selnoto.util;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.device.CallerIDDotCom;
import com.selnoto.device.CallerIDReadListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This is the root class for creating CallerID handlers. It maintains a list Vector of CallerIdChangeListener's
 * which are notified of changes to the current calls. The CallerIDHandler will remove old calls from its own list
 * after appx. 10 mins. and then fire an event.
 *
 */
public abstract class CallerIDHandlerAdapter extends TaskManager implements CallerIDHandler, CallerIDReadListener {

    /**
     * Static, so every handler shares it, and init on any instance overwrites it.
     */
    protected static boolean debug = false;

    /**
     * Current caller id hardware
     */
    protected CallerIDDotCom callerID = null;

    /**
     * Whether this handler is the master
     */
    protected boolean master = false;

    /**
     * The eventListeners.
     */
    protected final Vector<CallerIdChangeListener> eventListeners = new Vector<CallerIdChangeListener>();

    /**
     * Line number mapped to the CallData
     */
    protected final TreeMap<Integer, CallData> currentLines = new TreeMap<Integer, CallData>();

    /**
     * ID mapped to CallData
     */
    protected final TreeMap<String, CallData> calls = new TreeMap<String, CallData>();

    /**
     * Create a new handler
     *
     * @param callerIDDotCom
     */
    public CallerIDHandlerAdapter(final CallerIDDotCom callerIDDotCom) {
        this();
        callerID = callerIDDotCom;
    }

    public CallerIDHandlerAdapter() {
    }

    /**
     * Set the debug on our off
     *
     * @param d
     */
    public static void setDebug(boolean d) {
        debug = d;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void addEventListener(CallerIdChangeListener listener) {
        eventListeners.addElement(listener);
    }

    @Override
    public void removeEventListener(CallerIdChangeListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void removeEventListeners() {
        eventListeners.clear();
    }

    @Override
    public void init(final Map params) {
        // A missing key yields false. A present value must be a String or the cast fails.
        debug = Boolean.parseBoolean((String) params.get(PARAM_DEBUG));
    }

    @Override
    public void doTask() throws Exception {
        // Events for expired calls are fired while the lock is held, so listeners run inside it.
        synchronized (currentLines) {
            Iterator iter = currentLines.values().iterator();
            while (iter.hasNext()) {
                CallData callData = (CallData) iter.next();
                // 10 * 60 * 1000 = 600000 ms. Removing through the iterator keeps the walk over
                // the map valid.
                if (callData.getElapsed() > 10 * 60 * 1000) {//10 mins
                    Log.p("********************** CALLER ID **********************");
                    Log.p("Removed call from currentLines. Line: " + callData.getLineNum());
                    Log.p("******************************************************");

                    // The call is marked ended before the event so listeners see it as finished.
                    callData.setStartEnd("E");
                    iter.remove();
                    calls.remove(callData.getId());
                    fireEvent(callData);
                }
            }
        }
    }

    @Override
    public void start() {
        // Only a master with hardware listens for reads and runs doTask, so stale calls expire
        // only on the master.
        if (isMaster() && callerID != null) {
            CallerIDDotCom.addReadListener(this);
            super.start("CallerIDHandler");
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    /**
     * CallerID read
     *
     * @param event The caller ID data event
     */
    public void read(final EventObject event) {
        // The event data must be an ArrayList of CallData, or the cast fails.
        ArrayList<CallData> callDataRecs = (ArrayList<CallData>) event.getData();
        for (CallData callData : callDataRecs) {
            process(callData);
        }
    }

    /**
     * Add the call data record to the list of current calls and fire an event if anything changed.
     *
     * @param callData The call data record
     */
    @Override
    public void process(CallData callData) {
        if (add(callData)) {
            fireEvent(callData);
        }
    }

    @Override
    public void fireEvent(CallData callData) {
        fireEvent(callData, false);
    }

    /**
     * Add the call data to the list of current call. Return whether anything changed.
     *
     * @param callData the call data
     * @return Return whether anything changed.
     */
    protected boolean add(final CallData callData) {
        synchronized (currentLines) {
            boolean changed = false;
            int lineNum = callData.getLineNum();
            // Records with line -1 carry no line of their own. They are matched by ID against
            // current calls and their children, or attached under the call named by their parent
            // ID.
            if (lineNum == -1) {
                CallData current = null;
                CallData parent = null;
                for (CallData c : currentLines.values()) {

                    if (c.getId().equals(callData.getId())) {
                        current = c;
                    }

                    if (callData.getParentId() != null && callData.getParentId().equals(c.getId())) {
                        parent = c;
                    }

                    if (current == null) {
                        current = c.getCallData(callData.getId());
                    }

                    if (current != null) {
                        break;
                    } else if (parent != null) {
                        current = callData;
                        current.setLineNum(parent.getLineNum());
                        parent.add(current);
                        changed = true;
                    }

                }
                // Only a top-level start record opens a new call. Other unmatched records are
                // ignored.
                if (current == null) {
                    if (callData.getParentId() == null && callData.getStartEnd().equals("S")) {
                        // Picks the lowest free line from 1, and checking size + 1 numbers always
                        // finds one. Example: lines {1, 2, 4} give 3.
                        for (int i = 1; i <= currentLines.size() + 1; i++) {
                            if (!currentLines.containsKey(i)) {
                                lineNum = i;
                                break;
                            }
                        }
                        callData.setLineNum(lineNum);
                        currentLines.put(lineNum, callData);
                        calls.put(callData.getId(), callData);
                        changed = true;
                    }

                } else {
                    lineNum = current.getLineNum();
                    // If this record has just been processed, mark the current call and its parent as processed
                    if (callData.isProcessed() && !current.isProcessed()) {
                        current.setProcessed(true);
                        // The parent also takes the child's extension.
                        if (parent != null) {
                            parent.setProcessed(true);
                            parent.setExtension(current.getExtension());
                        }
                        changed = true;
                    }
                    // An end record detaches a child from its parent. A top-level end frees both
                    // the line and the ID.
                    if ("E".equals(callData.getStartEnd())) {
                        if (parent != null) {
                            parent.remove(current);
                        } else {
                            // Remove the call completely
                            currentLines.remove(lineNum);
                            calls.remove(current.getId());
                        }
                        changed = true;
                    }
                    // changed is set whenever the phone is short, so every record for such a call
                    // fires an event.
                    if (current.getPhone().length() <= 6) {
                        // Numbers of six digits or less are marked outbound
                        current.setInboundOutbound("O");
                        changed = true;
                    } else if (parent != null) {
                        // For an outbound parent, the child's name and phone replace the parent's.
                        if (parent.getInboundOutbound().equals("O")) {
                            parent.setName(current.getName());
                            parent.setPhone(current.getPhone());
                            changed = true;
                        }
                    }
                }

            } else {
                // A record with a line number replaces whatever was on that line, and unless it is
                // processed or a start the line is left empty. The incoming record is stored as
                // is, not merged.
                changed = currentLines.remove(lineNum) != null;
                if (callData.isProcessed()) {
                    currentLines.put(lineNum, callData);
                    calls.put(callData.getId(), callData);
                    changed = true;
                } else if ("S".equals(callData.getStartEnd())) {
                    currentLines.put(lineNum, callData);
                    calls.put(callData.getId(), callData);
                    changed = true;
                }
            }
            return changed;
        }
    }

    /**
     * Fire the event to all eventListeners
     */
    @Override
    public void fireChange() {
        // Every listener gets the same event instance. It carries no call data, so listeners must
        // reread the lists.
        CalledIdChangeEvent event = new CalledIdChangeEvent();
        Enumeration listenersEnum = eventListeners.elements();
        while (listenersEnum.hasMoreElements()) {
            CallerIdChangeListener listener = (CallerIdChangeListener) listenersEnum.nextElement();
            listener.fireChange(event);
        }
    }

    public void setMaster(final boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isInUse(int lineNum) {
        synchronized (currentLines) {
            return currentLines.get(lineNum) != null;
        }
    }

    @Override
    public CallData getCallData(int line) {
        synchronized (currentLines) {
            return currentLines.get(line);
        }
    }

    public TreeSet<CallData> getCurrentCallsList() {
        synchronized (currentLines) {
            // The copy is ordered by CallData's own comparison, and records that compare equal
            // appear once.
            return new TreeSet(currentLines.values());
        }
    }

    public void setCurrentCallList(final TreeSet<CallData> lines) {
        synchronized (currentLines) {
            // Each record is replayed through add, so add's rules apply and no events fire.
            currentLines.clear();
            calls.clear();
            Iterator iter = lines.iterator();
            while (iter.hasNext()) {
                add((CallData) iter.next());
            }
        }
    }

    /**
     * Return the list of current line stored in a vector
     *
     * @return the list of current line stored in a vector larger than or equal to the max number of current lines
     */
    public Vector getCurrentLines() {
        synchronized (currentLines) {
            return new Vector<CallData>(getCurrentCallsList());
        }
    }

    /**
     * Return the number of the highest current line
     *
     * @return highest current line
     */
    public int getMaxLineNumber() {
        synchronized (currentLines) {
            return currentLines.isEmpty() ? 0 : currentLines.lastKey();
        }
    }

    public class CalledIdChangeEvent extends EventObject {

        public CalledIdChangeEvent() {
            // The event source is the enclosing handler.
            super(CallerIDHandlerAdapter.this);
        }

    }
}
