/*
 * IOException subtype declared by InetAddress's getLocalHost and getByName, neither of which
 * throws it.
 */
package com.selnoto.ordyximpl;

import java.io.IOException;

public class UnknownHostException extends IOException {

}
