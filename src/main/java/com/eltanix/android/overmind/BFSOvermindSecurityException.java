/*
 * A checked exception that carries only a message. GameServiceTest expects it when an answer's sig
 * does not match.
 */
package com.eltanix.android.overmind;

/**
 * The game service's answer failed the integrity check.
 */
public class BFSOvermindSecurityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BFSOvermindSecurityException(String message)
	{
		super(message);
	}
}
