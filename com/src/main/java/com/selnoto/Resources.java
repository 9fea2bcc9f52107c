package com.selnoto;

/**
 * Base of the string-resource key dictionaries (touchscreen.Resources extends it). The keys are
 * looked up in the locale bundles by their string value.
 */
public interface Resources {
}
