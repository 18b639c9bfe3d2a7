package com.sf.xc3;

import static org.junit.Assert.*;

import org.junit.Test;

public class InitTest
{
	// one method, so that the errors come before init succeeds in this JVM
	@Test
	public void initChecksItsInputThenRunsOnceAMode() throws Exception
	{
		XC_v3 xc = new XC_v3();
		XCException e = assertThrows(XCException.class, () -> xc.init(Sample.PASS, Sample.CONF, 3));
		assertTrue(e.getMessage().startsWith("mode is neither"));
		e = assertThrows(XCException.class, () -> xc.init(Sample.PASS, null, 2));
		assertEquals("pass or conf is null.", e.getMessage());
		e = assertThrows(XCException.class, () -> xc.init("wrong", Sample.CONF, 2));
		assertEquals("library init failed : -101", e.getMessage());
		e = assertThrows(XCException.class, () -> xc.init(Sample.PASS, "missing.conf", 1));
		assertEquals("library init failed : -100", e.getMessage());

		assertEquals(0, xc.init(Sample.PASS, Sample.CONF, 2));
		assertEquals(1, xc.init("wrong", Sample.CONF, 2));
		// a client's init without the password keeps the server's key
		assertEquals(0, xc.init(null, Sample.CONF, 1));
		assertEquals("bQ==", xc.verify(xc.sign("m")));
	}
}
