package com.selnoto.ordyximpl;

/**
 * Stand-in annotation saying whether unknown keys are ignored when reading.
 */
public @interface JsonIgnoreProperties {

    boolean ignoreUnknown() default false;
}
