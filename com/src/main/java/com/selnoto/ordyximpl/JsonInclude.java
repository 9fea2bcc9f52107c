package com.selnoto.ordyximpl;

/**
 * Stand-in annotation carrying which values are written, NON_NULL by default.
 */
public @interface JsonInclude {

    Include value() default Include.NON_NULL;

    public enum Include {
        NON_NULL
    }
}
