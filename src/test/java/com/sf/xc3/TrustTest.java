/*
 * Tests how the trust lists change what chain checks and verify accept. The lists are global
 * library state, so every step runs in one method in a fixed order, and each step's result depends
 * on what the earlier steps left. assertTrusted checks both validateChain and verify; when trust
 * is refused (-108), check still accepts the signature, since it does not apply the lists.
 */
package com.sf.xc3;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrustTest
{
	private static final String CA = "XC3 Test CA";

	private static XC_v3 xc;
	private static byte[] cert, signed;

	private static void assertTrusted(boolean trusted) throws Exception
	{
		if (trusted)
		{
			assertEquals(0, XC_v3.validateChain(cert, 1, 0));
			// bXNn is the Base64 of "msg", the signed content.
			assertEquals("bXNn", xc.verify(signed));
		}
		else
		{
			Sample.assertFails("-108", () -> XC_v3.validateChain(cert, 1, 0));
			Sample.assertFails("-108", () -> xc.verify(signed));
			assertEquals("bXNn", xc.check(signed));
		}
	}

	// one method: the lists are the library's global state, and delCa comes last
	@Test
	public void trustListsChangeWhatIsAccepted() throws Exception
	{
		xc = Sample.open(2);
		cert = XCUtil.readFile(Sample.DIR + "server.pem");
		signed = xc.signBin("msg".getBytes());
		assertTrusted(true);

		// add and delete return the new entry count: 1 with only "Other CA" listed, which leaves
		// the test CA untrusted, and 2 once entry 0 is added, which trusts it again.
		assertEquals(1, xc.addCn("Other CA".getBytes()));
		assertTrusted(false);
		assertEquals(2, xc.addCnConst(0));
		assertTrusted(true);
		assertEquals(1, xc.delCnConst(0));
		assertTrusted(false);
		assertEquals(2, xc.addCn(CA.getBytes()));
		assertTrusted(true);
		xc.delCn(CA.getBytes());
		// With both names removed the count is 0, and an empty list trusts the CA again.
		assertEquals(0, xc.delCn("Other CA".getBytes()));
		assertTrusted(true);
		Sample.assertFails("-112", () -> xc.delCn("Other CA".getBytes()));
		Sample.assertFails("-111", () -> xc.addCnConst(1));

		// An OID rule the certificate does not carry makes it untrusted until a rule naming its
		// own OID, 1.2.3.4.5, is added.
		xc.addOid(CA.getBytes(), "1.2.9".getBytes());
		assertTrusted(false);
		xc.addOidConst(0, "1.2.3.4.5".getBytes());
		assertTrusted(true);
		xc.delOid(CA.getBytes(), "1.2.3.4.5".getBytes());
		assertTrusted(false);
		xc.delOidConst(0, "1.2.9".getBytes());
		assertTrusted(true);
		Sample.assertFails("-112", () -> xc.delOid(CA.getBytes(), "1.2.9".getBytes()));
		Sample.assertFails("-112", () -> xc.delOidConst(0, "1.2.9".getBytes()));

		// delCa is not undone afterwards, so it comes last.
		assertEquals(0, xc.delCa(CA.getBytes()));
		assertTrusted(false);
		Sample.assertFails("-112", () -> xc.delCa(CA.getBytes()));
	}
}
