/*
 * Delegates pow to Codename One's MathUtil.pow with the same arguments.
 */
package com.selnoto.ordyximpl;

import com.codename1.util.MathUtil;

public class Math {
    public static double pow(double a, double b) {
        return MathUtil.pow(a, b);
    }
}
