package com.selnoto.ordyximpl;

/**
 * Stand-in marker for a member that is part of the JSON form, optionally under another key name.
 */
public @interface JsonProperty {

    String value() default "";
}
