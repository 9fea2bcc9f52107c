package com.selnoto.ordyximpl;

/**
 * Stand-in marker: the member is not part of the JSON form. Mapping itself is done by each class's
 * read() and write().
 */
public @interface JsonIgnore {
}
