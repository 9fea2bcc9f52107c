package com.selnoto.ordyximpl;

/**
 * Stand-in annotation saying how the type is recorded in the JSON form (the "@class" key).
 */
public @interface JsonTypeInfo {

    Id use() default Id.CLASS;

    public enum Id {
        CLASS
    }
}
