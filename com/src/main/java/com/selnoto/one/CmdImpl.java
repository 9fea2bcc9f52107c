/*
 * Starts operating-system processes from comma-separated command strings and keeps each handle in
 * a map keyed by the exact string, so isAlive, destroy and executeIfNotAlive can later find the
 * process started for that same string.
 */
package com.selnoto.one;

import java.util.HashMap;
import java.util.Map;

/**
 * Cmd implementation.
 */
public class CmdImpl implements Cmd {

    /**
     * Holds one handle per command string; running the same string again replaces the stored
     * handle.
     */
    private final Map<String, Process> processes = new HashMap<String, Process>();

    @Override
    public void execute(String cmd) {
        Process process = createProcess(cmd);
        processes.put(cmd, process);
    }

    /**
     * Creates a detachable process using a ProcessBuilder, returns
     * the Process handle.
     * 
     * @param cmd command string
     * @return a Process object
     */
    public Process createProcess(String cmd) {
        Process process = null;
        try {
            // Commas separate program and arguments, so "ls,-l" runs ls with the argument -l,
            // while spaces stay inside an argument.
            ProcessBuilder pb = new ProcessBuilder(cmd.split(","));
            Log.p("Execute: " + pb.command());
            process = pb.start();
        } catch (Exception ex) {
            Log.e(ex);
        }
        // Null when the start failed; the exception has already been logged.
        return process;
    }

    @Override
    public int executeAndWait(String cmd) {
        // Stays -1 when the process could not be started or the wait threw.
        int result = -1;
        Process process = createProcess(cmd);
        processes.put(cmd, process);
        try {
            result = process.waitFor();
        } catch (Exception e) {
            Log.e(e);
        }
        return result;
    }

    @Override
    public void executeIfNotAlive(String cmd) {
        if (!isAlive(cmd)) {
            execute(cmd);
        }
    }

    @Override
    public void destroy(String cmd) {
        // A command never run here has no entry, and the resulting exception is caught and logged.
        try {
            Process process = processes.get(cmd);
            if (process.isAlive()) {
                processes.get(cmd).destroy();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public boolean isAlive(String cmd) {
        boolean isAlive = false;
        try {
            Process process = processes.get(cmd);
            if (process != null && process.isAlive()) {
                isAlive = process.isAlive();
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return isAlive;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
