package com.selnoto.one;

import com.codename1.system.NativeInterface;

/**
 * Cmd interface
 */
public interface Cmd extends NativeInterface {
    /**
     * Runs a command (detached)
     */
    void execute(String command);

    /**
     * Runs a command and waits for it to complete
     * 
     * @return the process exit code
     */
    int executeAndWait(String command);
    
    /**
     * Executes the command if not already running. Requires that the command was
     * previously executed in order to keep a handle to the process.
     * 
     * @param command The command to run
     */
    void executeIfNotAlive(String command);

    /**
     * Destroys a previously executed (and still running) process.
     * 
     * @param command The command used to execute the process
     */
    void destroy(String command);

    /**
     * Checks if a process is running.
     * 
     * @param command The command used execute the process
     * @return true if the process is running
     */
    boolean isAlive(String command);
}
