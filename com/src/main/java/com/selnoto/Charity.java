/*
 * Declares no members of its own; all behaviour is inherited from SerializableAdapter.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Charity extends SerializableAdapter {
}
