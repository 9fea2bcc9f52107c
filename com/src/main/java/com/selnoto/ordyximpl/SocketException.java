/*
 * Memberless IOException subtype, so catch (IOException) blocks also catch it.
 */
package com.selnoto.ordyximpl;

import java.io.IOException;

public class SocketException extends IOException{

}
