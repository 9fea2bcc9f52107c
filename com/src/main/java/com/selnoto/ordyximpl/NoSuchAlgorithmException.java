/*
 * Extends Throwable directly, so it is checked yet escapes catch (Exception) blocks.
 */
package com.selnoto.ordyximpl;

public class NoSuchAlgorithmException extends Throwable {
    
}
