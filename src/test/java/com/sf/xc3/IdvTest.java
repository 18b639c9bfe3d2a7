/*
 * Tests identity tokens and identity-bound signatures against one server-mode object shared by
 * every test. setIdv makes a token bound to a session id, which idvVerify checks whole and
 * verifyVid checks as its r and vid parts; signIdv and signIdvVerify carry the identity inside a
 * signature, in text or binary form and in modes 0 or 1. Tests that change the charset put it back
 * to 0 in a finally, because the object is shared.
 */
package com.sf.xc3;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdvTest
{
	private static final String MSG = "본인 확인 idv";
	private static XC_v3 xc;

	@BeforeClass
	public static void open() throws Exception
	{
		xc = Sample.open(2);
	}

	@Test
	public void idvAndVid() throws Exception
	{
		String idv = xc.setIdv("sid-a");
		assertEquals(0, xc.idvVerify(idv, "sid-a"));
		// A token checked under another sid gives -109, while bytes that are not a token at all
		// give -111.
		assertEquals(-109, xc.idvVerify(Base64.decode(idv), "sid-b"));
		// Without a sid, the token is made and checked with null on both sides.
		assertEquals(0, xc.idvVerify(xc.setIdv(), null));
		assertEquals(-111, xc.idvVerify(new byte[10], "sid-a"));

		byte[] bin = Base64.decode(idv);
		// The first 20 bytes of the decoded token are r and the rest is vid.
		byte[] r = Arrays.copyOf(bin, 20), vid = Arrays.copyOfRange(bin, 20, bin.length);
		assertEquals(0, xc.verifyVid(r, vid, "sid-a"));
		assertEquals(-109, xc.verifyVid(r, vid, "sid-b"));
	}

	@Test
	public void nonAsciiSidCountsEveryByte() throws Exception
	{
		try
		{
			xc.setCharset(2);
			// The two sids differ only in their last character, so the mismatch shows that every
			// byte of a multi-byte sid is compared.
			assertEquals(-109, xc.idvVerify(xc.setIdv("홍길동"), "홍길순"));
		}
		finally
		{
			xc.setCharset(0);
		}
	}

	@Test
	public void signAndVerifyWithIdentityInEachCharset() throws Exception
	{
		String[] names = { null, "EUC_KR", "UTF-8" };
		try
		{
			for (int cs = 0; cs < 3; cs++)
			{
				xc.setCharset(cs);
				// Charset 0 uses the platform default encoding; the expected result is the Base64
				// of exactly the bytes that were signed.
				byte[] bytes = cs == 0 ? MSG.getBytes() : MSG.getBytes(names[cs]);
				String b64 = new String(Base64.encode(bytes));
				assertEquals(b64, xc.signIdvVerify(xc.signIdv(MSG, "sid-a"), "sid-a"));
				assertEquals(b64, xc.signIdvVerify(Base64.decode(xc.signIdv(bytes, "sid-a")), "sid-a"));
				// The mode given to signIdv must be given again to signIdvVerify.
				assertEquals(b64, xc.signIdvVerify(xc.signIdv(MSG, "sid-a", 1), "sid-a", 1));
				assertEquals(b64, xc.signIdvVerify(Base64.decode(xc.signIdv(bytes, "sid-a", 1)), "sid-a", 1));
				assertEquals(b64, xc.signIdvVerify(xc.signIdv(MSG), null));
				// A null sid can also be checked in mode 1.
				assertEquals(b64, xc.signIdvVerify(xc.signIdv(bytes), null, 1));
				assertEquals(b64, xc.signIdvVerify(xc.signIdv(MSG, 1), null));
				assertEquals(b64, xc.signIdvVerify(xc.signIdv(bytes, 1), null));
			}
		}
		finally
		{
			xc.setCharset(0);
		}
	}

	@Test
	public void wrongSidOrModeFails() throws Exception
	{
		String signed = xc.signIdv(MSG, "sid-a");
		XCException e = assertThrows(XCException.class, () -> xc.signIdvVerify(signed, "sid-b"));
		assertEquals("identity (VID) mismatch", e.getMessage());
		e = assertThrows(XCException.class, () -> xc.signIdvVerify(signed, "sid-b", 1));
		assertEquals("identity (VID) mismatch", e.getMessage());
		// A plain signature carries no identity, so it fails with the same mismatch.
		e = assertThrows(XCException.class, () -> xc.signIdvVerify(xc.sign(MSG), "sid-a"));
		assertEquals("identity (VID) mismatch", e.getMessage());
		// Mode 2 is refused when signing and mode 0 when verifying.
		e = assertThrows(XCException.class, () -> xc.signIdv(MSG, "sid-a", 2));
		assertEquals("Wrong mode.", e.getMessage());
		e = assertThrows(XCException.class, () -> xc.signIdvVerify(signed, "sid-a", 0));
		assertEquals("Wrong mode.", e.getMessage());
	}

	@Test
	public void textForms() throws Exception
	{
		byte[] text = xc.signIdvText(MSG.getBytes("UTF-8"), "sid-t").getBytes();
		// The text token verifies only under the sid it was made for; any other gives -109.
		assertEquals(0, xc.verifyVidText(text, "sid-t"));
		assertEquals(-109, xc.verifyVidText(text, "sid-u"));
	}
}
