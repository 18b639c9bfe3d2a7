package com.sf.xc3;

/**
 * Standard Base64 without line breaks, handed on to java.util.Base64.
 */
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String text)
	{
		return java.util.Base64.getDecoder().decode(text);
	}
}
