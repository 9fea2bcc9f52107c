/*
 * Request type for wine REST calls, mapped entirely by its superclass.
 */
package com.selnoto.touchscreen.wineemotion;

public class WineRestRequest extends MappableAdapter {
}
