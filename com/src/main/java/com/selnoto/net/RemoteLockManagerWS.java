/*
 * Records when remote lock events were last heard and repeatedly broadcasts one local event.
 * fireEvent records incoming messages from the endpoint provider only if their class name was
 * registered with addMonitoredEvent, and wasReceived checks how recent a given event is. start
 * sets the event and sends it once before starting the task, whose doTask resends it with a fresh
 * date. shutdown clears the event so later sends do nothing, and release detaches the listener
 * registered in the constructor.
 */
package com.selnoto.net;

import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.util.TaskManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class RemoteLockManagerWS extends TaskManager implements EventMessageListener {
    protected EventClientEndPointProvider eventClientEndPointProvider = null;
    protected RemoteLockManagerWSEvent event = null;
    protected Vector monitoredRemoteLockEvents = new Vector();
    /**
     * Maps an event class name to a table from event to its date; because events compare by id,
     * each id keeps only its most recently received date per class.
     */
    protected Hashtable<String, Hashtable<Object, Date>> lastEventDate = new Hashtable();
    
    public RemoteLockManagerWS(EventClientEndPointProvider eventClientEndPointProvider) {
       this.eventClientEndPointProvider = eventClientEndPointProvider;
       eventClientEndPointProvider.addEventMessageListener(this);
    }
    
    @Override
    public void fireEvent(EventMessage event) {
        if(event instanceof RemoteLockManagerWSEvent && monitoredRemoteLockEvents.contains(event.getClass().getName())) {
            Hashtable<Object, Date> h = lastEventDate.get(event.getClass().getName());
            if(h == null) {
                h = new Hashtable<Object, Date>();
            }
            h.put(event, event.getDate());
            lastEventDate.put(event.getClass().getName(), h);
        }
    }
    
    
    public void addMonitoredEvent(String classname) {
        if(!monitoredRemoteLockEvents.contains(classname)) {
            monitoredRemoteLockEvents.addElement(classname);
        }
    }
    
    public void removeMonitoredEvent(String classname) {
        monitoredRemoteLockEvents.remove(classname);
        lastEventDate.remove(classname);
    }
    
    public boolean wasReceived(String classname, Object source, long threshold) {
        Hashtable<Object, Date> h = lastEventDate.get(classname); 
        Date lastReceived = h == null ? null : h.get(source);
        // True only if the recorded date lies within threshold ms before now: at time 10000 with
        // threshold 5000, a date of 6000 passes but 5000 does not.
        return lastReceived == null ? false : System.currentTimeMillis() - threshold < lastReceived.getTime();
    }
    
    public void release() {
       eventClientEndPointProvider.removeEventMessageListener(this);
    }
    
    
    public void doTask() throws Exception {
        sendMessage();
    }

    private void sendMessage() throws Exception {
        if(event != null) {
            event.setDate(new Date());
            eventClientEndPointProvider.sendMessage(event);
        }
    }
    
    
    public void start(String name) {
        // Blocks the single-argument start, so the task never runs without an event to send.
        throw new RuntimeException("Use: public void start(String name, RemoteLockChangeEventObject event)");
    }
    
    public synchronized void start(String name, RemoteLockManagerWSEvent event) throws Exception {
       this.event = event;
       sendMessage();
       try { Thread.sleep(500); } catch(InterruptedException e) {}
       super.start(name);
    }

    public synchronized void shutdown() {
       event = null;
       super.shutdown();
    }
}
