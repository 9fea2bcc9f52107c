/*
 * Desktop entry point that hands the arguments to the Codename One SE wrapper.
 */
package com.selnoto.one;

import com.codename1.desktop.SEWrapper;

public class SelnotoOneStub {
    public static void main(String[] argv) {
        SEWrapper.main(argv);
    }
}
