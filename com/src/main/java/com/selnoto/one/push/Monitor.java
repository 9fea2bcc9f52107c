/*
 * Platform-native contract for opening a subscription with credentials and a resume id, and for
 * closing it.
 */
package com.selnoto.one.push;

import com.codename1.system.NativeInterface;

public interface Monitor extends NativeInterface {

    void connect(String endpoint, String subject, String token, String lastId);

    void disconnect();
}
