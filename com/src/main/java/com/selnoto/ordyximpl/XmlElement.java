package com.selnoto.ordyximpl;

/**
 * Empty placeholder type.
 */
public class XmlElement {}
