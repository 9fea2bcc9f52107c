/*
 * Decides whether two queued commands use the same connection. Settings of different types never
 * match. Network types match on equal destination IP and port, and UART matches on equal serial
 * port. Any other type falls back to the base matcher.
 */
package com.pax.poslink.internal.queue;

import com.pax.poslink.CommSetting;

public final class CommSettingMatcher extends ConnectionMatcher {

    @Override
    public final boolean matches(final CommandQueue.Command c1, final CommandQueue.Command c2) {
        CommSetting setting1 = c1.getSetting();
        CommSetting setting2 = c2.getSetting();
        String type = setting1.getType();
        if (!type.equals(setting2.getType())) return false;
        if (super.matches(c1, c2)) return true;
        if (networkTypes.contains(type)) {
            return setting1.getDestIP().equals(setting2.getDestIP())
                    && setting1.getDestPort().equals(setting2.getDestPort());
        } else if ("UART".equals(type)) {
            return setting1.getSerialPort().equals(setting2.getSerialPort());
        }
        return super.matches(c1, c2);
    }
}
