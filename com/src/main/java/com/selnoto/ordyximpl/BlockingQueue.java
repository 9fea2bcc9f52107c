/*
 * Generic class with no members; LinkedBlockingQueue extends it and ThreadPoolExecutor accepts it.
 */
package com.selnoto.ordyximpl;

public class BlockingQueue<T> {

}
