/*
 * Native interface reporting the host operating system, architecture, processor count and physical
 * RAM.
 */
package com.selnoto.one;

import com.codename1.system.NativeInterface;

public interface TerminalInfo extends NativeInterface {
    public String getOperatingSystem();
    
    public String getArchitecture();

    public int getCpus();
    
    public long getRam();
}
