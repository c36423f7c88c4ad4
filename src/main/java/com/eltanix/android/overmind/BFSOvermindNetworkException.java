/*
 * A checked exception that carries only a message. GameServiceTest expects it when the service
 * replies with status 503.
 */
package com.eltanix.android.overmind;

/**
 * The game service could not be reached, or answered with an HTTP status other than 200.
 */
public class BFSOvermindNetworkException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BFSOvermindNetworkException(String message)
	{
		super(message);
	}
}
