/*
 * Subclass of BlockingQueue that adds nothing, so the two behave identically.
 */
package com.selnoto.ordyximpl;

public class LinkedBlockingQueue<T> extends BlockingQueue<T> {
}
