package com.pax.poslink.entity;

/**
 * Base of the transaction information groups of the responses; subclasses declare the
 * ExtDataName fields.
 */
public class TransInfo {
}
