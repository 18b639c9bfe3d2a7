package com.sf.xc3;

/**
 * The library's checked exception, which XC_v3's calls throw with a message when they fail; a few
 * return an error code instead, and setMode and envenc(plain, cert, mode) throw Exception.
 */
public class XCException extends Exception
{
	public XCException(String message)
	{
		super(message);
	}
}
