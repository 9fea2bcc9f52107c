/*
 * Implementation of CashDrawer that reports itself as unsupported, and whose openDrawer always
 * returns false.
 */
package com.selnoto.one.pax;

public class CashDrawerImpl implements CashDrawer {

    @Override
    public boolean openDrawer() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
