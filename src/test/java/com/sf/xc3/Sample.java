package com.sf.xc3;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The sample conf in stubs/conf, seen from the tests' working directory (target/).
 */
class Sample
{
	static final String CONF = "../stubs/conf/xc3.conf";
	static final String PASS = "xc3test";
	static final String DIR = "../stubs/conf/";

	/** An XC_v3 set up as a caller does it: setPass, setConf, setMode. */
	static XC_v3 open(int mode) throws Exception
	{
		XC_v3 xc = new XC_v3();
		xc.setPass(PASS);
		xc.setConf(CONF);
		xc.setMode(mode);
		return xc;
	}

	interface Call
	{
		void run() throws Exception;
	}

	/** Asserts that the call throws XCException with a message ending in code. */
	static void assertFails(String code, Call call)
	{
		XCException e = assertThrows(XCException.class, call::run);
		assertTrue(e.getMessage(), e.getMessage().endsWith(code));
	}
}
