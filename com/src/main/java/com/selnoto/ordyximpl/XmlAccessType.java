/*
 * Four access kinds; XmlAccessorType uses PUBLIC_MEMBER as its default.
 */
package com.selnoto.ordyximpl;

public enum XmlAccessType {
    PROPERTY,
    FIELD,
    PUBLIC_MEMBER,
    NONE
}
