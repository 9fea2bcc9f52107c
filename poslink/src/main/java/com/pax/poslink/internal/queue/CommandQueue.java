/*
 * Serializes commands that share a connection through a static list of pending commands kept in
 * arrival order. awaitTurn appends a command, then polls every 10 ms until the given
 * ConnectionMatcher finds no earlier pending command that conflicts with it. Commands on different
 * connections proceed at once. removePending must be called when a command finishes; otherwise
 * every later command that matches it keeps waiting.
 */
package com.pax.poslink.internal.queue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CommandQueue {

    /**
     * Arrival order decides who waits: only entries before a command can block it, so the head
     * never waits.
     */
    private static List<Command> pending = new LinkedList<>();

    public static void awaitTurn(final ConnectionMatcher matcher, final Command command) {
        if (command == null) return;
        addPending(command);
        // This first check returns early, so a command with no conflict never logs a wait.
        if (!hasConflict(matcher, command)) return;

        LogStaticWrapper.getLog().v("Waiting for completion of last command: queueing="+pending.size());
        for (; ; ) {
            if (!hasConflict(matcher, command)) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption does not end the wait: the flag is restored and the loop goes on
                // polling.
                LogStaticWrapper.getLog().exceptionLog(e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private static synchronized void addPending(final Command command) {
        synchronized (pending) {
            pending.add(command);
        }
    }

    private static synchronized boolean hasConflict(final ConnectionMatcher matcher, final Command command) {
        // indexOf uses equals, which Command does not override, so this finds the same instance.
        // Index 0 or a missing command means nothing earlier can conflict.
        int i = pending.indexOf(command);
        if (i <= 0) return false;
        for (int j = 0; j < i; ++j) {
            if (matcher.matches(pending.get(j), command)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void removePending(final Command command) {
        if (command == null) return;
        synchronized (pending) {
            for (Iterator<Command> iterator = pending.iterator(); iterator.hasNext(); ) {
                Command cmd = iterator.next();
                // Entries are matched by requestId rather than by instance, and only the earliest
                // entry with that id is removed.
                if (cmd.getRequestId() == command.getRequestId()) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * Pairs a connection setting with a request id; neither changes after construction.
     */
    public static final class Command {
        private CommSetting setting;
        private int requestId;

        public Command(CommSetting commSetting, int requestId) {
            this.setting = commSetting;
            this.requestId = requestId;
        }

        public final CommSetting getSetting() {
            return setting;
        }

        public final int getRequestId() {
            return requestId;
        }
    }
}
