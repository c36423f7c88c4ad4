/*
 * Wraps android.util.Base64. Encoding uses NO_WRAP and decoding uses DEFAULT. When input is
 * malformed, the unchecked IllegalArgumentException is rethrown as the checked
 * Base64DecoderException with the same message.
 */
package com.eltanix.android.util;

/**
 * Base64 text of bytes, without line breaks.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
