/*
 * Runs work one task at a time on a single background thread, and retries host-specific jobs that
 * throw. processLater records a host address with a retry budget in hostAddressQueue and queues a
 * Worker. The Worker takes the entry out and calls workerRun, the hook that does the real work. On
 * failure it waits five seconds and queues itself again with one try fewer. When the tries run out
 * for a real host, the same request is sent on to the other terminals. The queue and the
 * processing field are shared between threads and are always read and written while holding
 * hostAddressQueue.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.ordyximpl.InetAddress;

import java.util.Enumeration;
import java.util.Hashtable;

public class TaskExecutor  {
    /**
     * Retry budget for a non-empty host address; for example, 20 gives up to 20 calls of
     * workerRun, five seconds apart.
     */
    protected static int SYNCHRONIZE_ALL_TRIES = 20;
    
    protected String name = "TaskExecutor";
    
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Maps a host address to the tries left for it; an entry means a Worker for that host is
     * queued and has not yet started.
     */
    protected final Hashtable<String,Integer> hostAddressQueue = new Hashtable<String,Integer>();
    
    /**
     * Host address that a Worker is handling right now, or null when none is; hasQueue reads it.
     */
    protected String processing = null;
    
    public TaskExecutor() {
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void processLater(String hostAddress) {
        try {
            synchronized(hostAddressQueue) {
                if (hostAddress == null) {
                    hostAddress = "";
                }
                // If the host is already waiting, the try count is only reset and no second Worker
                // is queued, so repeated calls collapse into one run.
                boolean execute = !hostAddressQueue.containsKey(hostAddress);
                // The empty address, which a null argument is mapped to above, gets a single try;
                // any other address gets SYNCHRONIZE_ALL_TRIES.
                hostAddressQueue.put(hostAddress, new Integer(hostAddress == null || hostAddress.length() == 0 ? 1 : SYNCHRONIZE_ALL_TRIES));
                if (execute) {
                    executor.execute(new Worker(hostAddress));
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } 
    }

    public void execute(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (Throwable e) {
            // If the executor rejects the task, for example after shutdown, it runs on the
            // caller's thread instead of being lost.
            Log.e(e);
            runnable.run();
        } 
    }
    
    public boolean hasQueue() {
        synchronized(hostAddressQueue) {
            return hostAddressQueue.size() > 0 || processing != null;
        }    
    }
    
    /**
     * Does nothing here, so failures and retries only happen when a subclass overrides this and
     * throws.
     */
    public void workerRun(String hostAddress) throws Exception {
    }
    
    class Worker implements Runnable {
        private String hostAddress;
        
        public Worker(String hostAddress) {
            this.hostAddress = hostAddress;
        }
        
        public void run() {
            Integer tries = null;
            synchronized(hostAddressQueue) {
                processing = hostAddress;
                // Removing the entry before work starts lets a new processLater call during the
                // run queue a fresh Worker. A Worker that finds no entry, because an earlier one
                // already took it, does no work.
                tries = hostAddressQueue.remove(hostAddress);
            }
            if (tries != null) {
                try {
                    workerRun(hostAddress);
                } catch (Exception e) {
                    if (tries.intValue() > 1) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                        }  
                        synchronized(hostAddressQueue) {
                            // An entry already present means processLater queued this host during
                            // the failed run with a full budget, so that count is kept instead of
                            // the decremented one.
                            if (hostAddressQueue.get(hostAddress) == null) {
                                hostAddressQueue.put(hostAddress, new Integer(tries.intValue() - 1));
                            }
                        }
                        try {
                            executor.execute(new Worker(hostAddress));
                        } catch (Exception ex) {
                            Log.e(ex);
                            synchronized(hostAddressQueue) {
                                hostAddressQueue.remove(hostAddress);
                            }
                        }
                    } else if (hostAddress.length() > 0) {
                        Log.p("TaskExecutor max retries exceeded for IP: " + hostAddress);
                        
                        // If the current terminal failed all attempts to connect to the server, propagate the processLater
                        // to other servers on the network
                        Enumeration terminals = Manager.getStore().getTerminals();
                        while (terminals.hasMoreElements()) {
                            Terminal t = (Terminal) terminals.nextElement();
                            // Skips disabled terminals and this terminal itself; when no current
                            // terminal is set, every enabled terminal is included.
                            if (!t.isDisabled() && (Manager.getTerminal() == null || t.getId() != Manager.getTerminal().getId())) {
                                if (t.getNetworkName() != null && t.getNetworkName().length() > 0) {
                                    try {
                                        InetAddress i = InetAddress.getByName(t.getNetworkName());

                                        // Send it to the current worker processLater in case it hasn't been
                                        // added too already some other way
                                        processLater(i.getHostAddress());

                                        Log.p("processLater(" + i.getHostAddress() + ") for Terminal: " + t.getName());

                                    } catch (Exception ex) {
                                        Log.e(ex);
                                    }
                                }
                            }
                        }
                        
                        // The email is only sent when the store parameter parses as true and an
                        // email manager exists.
                        if (Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_TASK_EXECUTOR"))) {
                            EmailManager emailManager = Manager.getEmailManager();
                            if (emailManager != null) {
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getName() + ": TaskExecutor max retries exceeded: " + name + ". " +  (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ") for IP: " + hostAddress : ""), "");
                            }    
                        }
                    }
                }
            }  
            // Cleared after every run, including runs that found no entry or failed, so hasQueue
            // turns false once the queue is empty.
            synchronized(hostAddressQueue) {
                processing = null;
            }
        }
    }   
    
    public void shutdown() {
        executor.shutdown();
    }
}
