/*
 * Two static converters that share one UTF-32LE Charset, looked up once. Every code point takes
 * four bytes, low byte first, so "ab" becomes eight bytes.
 */
package com.eltanix.android.util;

import java.nio.charset.Charset;

/**
 * Text as the engine passes it: UTF-32LE bytes. Null stays null both ways.
 */
public class BFSStringUtilities
{
	private static final Charset UTF32LE = Charset.forName("UTF-32LE");

	public static byte[] getUTF32LEBytes(String string)
	{
		return string != null ? string.getBytes(UTF32LE) : null;
	}

	public static String stringFromUTF32LEBytes(byte[] bytes)
	{
		return bytes != null ? new String(bytes, UTF32LE) : null;
	}
}
