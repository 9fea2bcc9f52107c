/*
 * Answers the host-info queries from one JMX operating-system bean obtained at construction, and
 * adds the Java runtime version to the OS description.
 */
package com.selnoto.one;

public class TerminalInfoImpl implements TerminalInfo {
    
    /**
     * The cast gives access to getTotalPhysicalMemorySize, which the java.lang.management
     * interface lacks.
     */
    private final com.sun.management.OperatingSystemMXBean operatingSystemMXBean = 
            (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();

    @Override
    public String getOperatingSystem() {
        return operatingSystemMXBean.getName() + " (" + operatingSystemMXBean.getVersion() + " - Java: " + System.getProperty("java.runtime.version") + ")";
    }

    @Override
    public String getArchitecture() {
        return operatingSystemMXBean.getArch();
    }

    @Override
    public int getCpus() {
        return operatingSystemMXBean.getAvailableProcessors();
    }

    @Override
    public long getRam() {
        // Reported in bytes.
        return operatingSystemMXBean.getTotalPhysicalMemorySize();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
}
