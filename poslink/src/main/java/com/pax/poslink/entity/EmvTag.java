package com.pax.poslink.entity;

/**
 * Base of the EMV tag groups of the responses; subclasses declare the ExtDataName fields.
 */
public class EmvTag {
}
