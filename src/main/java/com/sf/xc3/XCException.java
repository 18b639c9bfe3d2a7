package com.sf.xc3;

/**
 * The library's checked exception: every failure of XC_v3 is reported with a message.
 */
public class XCException extends Exception
{
	public XCException(String message)
	{
		super(message);
	}
}
