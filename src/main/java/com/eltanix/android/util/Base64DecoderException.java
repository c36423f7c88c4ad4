/*
 * A checked exception that carries only a message, which Base64.decode copies from the
 * IllegalArgumentException it catches.
 */
package com.eltanix.android.util;

/**
 * Thrown when text that should be Base64 isn't.
 */
public class Base64DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message)
	{
		super(message);
	}
}
