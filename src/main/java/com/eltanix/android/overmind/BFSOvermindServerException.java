/*
 * A checked exception that carries only a message. GameServiceTest expects the message to end with
 * the error code and errormsg.
 */
package com.eltanix.android.overmind;

/**
 * The game service answered with an error code.
 */
public class BFSOvermindServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BFSOvermindServerException(String message)
	{
		super(message);
	}
}
