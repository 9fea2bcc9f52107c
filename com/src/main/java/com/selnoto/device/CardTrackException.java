package com.selnoto.device;

/**
 * generic card track exception
 *
 */
public class CardTrackException extends Exception
{

    /** Creates a new instance of <code>CardTrackException</code> without detail message. */
    public CardTrackException()
    {
    }

    /** Constructs an instance of <code>CardTrackException</code> with the specified detail message.
     * @param	msg	the detail message.
     */
    public CardTrackException(String msg)
    {
        // The message is passed unchanged to Exception; the no-argument form leaves it null.
        super(msg);
    }
}
