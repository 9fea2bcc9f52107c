package com.selnoto.rule;

/**
 * Selection Rule interface.
 */
public interface SelectionRule {

}
