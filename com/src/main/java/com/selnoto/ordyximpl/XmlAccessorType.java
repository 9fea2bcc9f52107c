package com.selnoto.ordyximpl;

/**
 * Stand-in annotation carrying an XmlAccessType, PUBLIC_MEMBER by default.
 */
public @interface XmlAccessorType {

    XmlAccessType value() default XmlAccessType.PUBLIC_MEMBER;
}
