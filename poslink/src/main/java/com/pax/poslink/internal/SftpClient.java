/*
 * Opens a password-authenticated JSch session and channel and keeps both in fields so that
 * disconnect can close them later.
 */
package com.pax.poslink.internal;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Properties;

public final class SftpClient {

    private ChannelSftp channel = null;
    private Session session = null;

    /**
     * Session and channel connects each wait up to 15000 ms. On any exception the message is
     * logged, a created session is disconnected, and the channel field is returned, which is null
     * after a first failed call.
     */
    public final ChannelSftp connect2(String host, int port, String username, String password) {
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(username, host, port);
            session.setPassword(password);

            Properties properties = new Properties();
            properties.put("StrictHostKeyChecking", "");
            // Authentication is limited to the password method.
            session.setConfig("PreferredAuthentications", "password");
            session.setConfig(properties);
            session.connect(15000);
            Channel channel = session.openChannel("");
            channel.connect(15000);
            this.channel = (ChannelSftp) channel;
        } catch (Exception e) {
            LogStaticWrapper.getLog().e( e.getLocalizedMessage());
            if (session != null) session.disconnect();
        }
        return channel;
    }

    /**
     * Requires a successful connect2, because both fields are dereferenced without null checks.
     */
    public final void disconnect() {
        channel.disconnect();
        session.disconnect();
    }
}
