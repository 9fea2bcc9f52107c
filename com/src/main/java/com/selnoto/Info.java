/*
 * Holds a serializable parent, an optional announcer and a selection. Both text forms return an
 * empty string.
 */
package com.selnoto;

import com.selnoto.db.Serializable;

public class Info 
{
	protected Serializable parent = null;
	protected Announcer announcer = null;
	protected Selection selection = null;

    public Info(Serializable parent, Selection selection)
    {
    	this(parent, null, selection);
    }

    public Info(Serializable parent, Announcer announcer, Selection selection)
    {
    	this.parent = parent;
    	this.announcer = announcer;
    	this.selection = selection;
    }

	public Serializable getParent()
	{
		return parent;
	}

    public Selection getSelection()
    {
    	return selection;
    }

	/**
	 * The detailed flag is ignored, and the plain toString result is returned.
	 */
	public String toString(boolean detailed)
	{
		return toString();
	}

	public String toString()
	{
		return "";
	}
}
