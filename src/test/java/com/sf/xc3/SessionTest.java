/*
 * Tests session encryption between a mode-1 client and a mode-2 server whose keys are exchanged
 * once, before the tests run. The client's keyInit message goes to the server's keyFinal with a
 * session id, and the server's reply goes to the client's keyFinal; after that, client.encode
 * output decodes on the server. The shared pair's charset, pad and sequence settings are restored
 * in finally blocks so test order does not matter. Other tests build fresh pairs where a step
 * would break the shared key.
 */
package com.sf.xc3;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest
{
	private static final String MSG = "안녕하세요, session";
	private static XC_v3 client, server;

	@BeforeClass
	public static void exchange() throws Exception
	{
		client = Sample.open(1);
		server = Sample.open(2);
		// The client's keyFinal returns 1 on the plain reply form used here.
		assertEquals(1, client.keyFinal(server.keyFinal(client.keyInit(), "sid-1", 2)));
	}

	@Test
	public void keyExchangeForms() throws Exception
	{
		// These objects never call setMode, yet they complete an exchange and a round trip.
		XC_v3 c = new XC_v3(), s = new XC_v3();
		// Passing the extra argument 1 to the client's keyFinal makes it return null instead of 1,
		// and the session id still arrives.
		assertNull(c.keyFinal(s.keyFinal(c.keyInit(XC_v3.XC_TMODE_KEYEX_V3), "sid-2", 2), 1));
		assertEquals("sid-2", new String(c.getSid()));
		assertEquals("hi", s.decode(c.encode("hi"), false));

		assertEquals(1, c.keyFinal(s.keyFinal(c.keyinitBin(), "sid-3")));
		assertEquals("sid-3", new String(c.getSid()));
		// The server's reply is Base64 text; the binary keyFinal takes its decoded bytes.
		byte[] reply = Base64.decode(s.keyFinal(c.keyinitBin(XC_v3.XC_TMODE_MSG_V3), "sid-4", 2));
		assertEquals(1, c.keyFinal(reply));
		assertEquals("hi", s.decode(c.encode("hi", "sid-4"), false));

		// Modes 11 and 50 are refused by the text and binary forms.
		assertThrows(XCException.class, () -> c.keyInit(11));
		assertThrows(XCException.class, () -> c.keyinitBin(50));
		// a reply checked under another key than the one it carries
		XC_v3 other = new XC_v3();
		String init = c.keyInit();
		other.keyInit();
		// other made its own init, so checking a reply built for c's init fails as a MAC failure
		// (-104).
		Sample.assertFails("-104", () -> other.keyFinal(s.keyFinal(init, "sid-5", 2)));
		// the server refuses a key message of an unknown mode
		byte[] bad = c.keyinitBin();
		// The first byte carries the mode, so writing 50 there makes the server refuse the message
		// as bad input (-111).
		bad[0] = 50;
		Sample.assertFails("-111", () -> s.keyFinal(bad, "sid-6"));
	}

	@Test
	public void renewDropsTheKeyAndCloseEndsTheContext() throws Exception
	{
		XC_v3 c = new XC_v3(), s = new XC_v3();
		c.keyFinal(s.keyFinal(c.keyInit(), "sid-r", 2));
		// After renew, encoding fails until a new exchange; after close, every call fails, and a
		// second close does not throw.
		c.renew();
		assertThrows(XCException.class, () -> c.encode("x"));
		c.keyFinal(s.keyFinal(c.keyInit(), "sid-r", 2));
		assertEquals("after renew", s.decode(c.encode("after renew"), false));
		c.close();
		assertThrows(XCException.class, () -> c.encode("x"));
		assertThrows(XCException.class, c::keyInit);
		c.close();
	}

	@Test
	public void encodeDecodeInEachCharset() throws Exception
	{
		String[] names = { null, "EUC_KR", "UTF-8" };
		try
		{
			for (int cs = 0; cs < 3; cs++)
			{
				client.setCharset(cs);
				// With charset 0, the message goes through the default encoding, which may not
				// hold Hangul, so the expected text is that same round trip.
				String expected = cs == 0 ? new String(MSG.getBytes()) : MSG;
				byte[] bytes = cs == 0 ? MSG.getBytes() : MSG.getBytes(names[cs]);
				assertEquals(expected, server.decode(client.encode(MSG), false));
				assertEquals(expected, server.decode(client.encode(MSG, "sid-1"), false));
				// Passing true to decode returns the Base64 of the raw plaintext bytes rather than
				// decoded text.
				assertEquals(new String(Base64.encode(bytes)), server.decode(client.encode(MSG), true));
			}
			client.setCharset(3);
			XCException e = assertThrows(XCException.class, () -> client.encode(MSG));
			assertEquals("not supported charater set", e.getMessage());
		}
		finally
		{
			client.setCharset(0);
		}
		// Binary messages keep zero and high bytes, such as 0xFE, unchanged.
		byte[] plain = { 1, 2, 3, 0, (byte) 0xFE };
		assertArrayEquals(plain, server.decode(client.encode(plain)));
		assertArrayEquals(plain, server.decode(client.encode(plain, "sid-1".getBytes())));
	}

	@Test
	public void tamperedOrMisaddressedMessagesFail() throws Exception
	{
		byte[] msg = client.encode("secret".getBytes());
		// Flipping the low bit of the middle byte breaks the MAC (-104); a message bound to
		// another sid gives -106, and an object with no key gives -103.
		msg[msg.length / 2] ^= 1;
		Sample.assertFails("-104", () -> server.decode(msg));
		Sample.assertFails("-106", () -> server.decode(client.encode("secret".getBytes(), "sid-9".getBytes())));
		Sample.assertFails("-103", () -> new XC_v3().decode(client.encode("x".getBytes())));
	}

	@Test
	public void textForms() throws Exception
	{
		assertEquals("text 3", server.decodeText(client.encode3("text 3".getBytes())));
		assertEquals("text 1", server.decodeText(client.encodeText("text 1".getBytes(), 1)));
		assertEquals("text 2", server.decodeText(client.encodeText("text 2".getBytes(), 2)));
		// callmode 3 is refused with -111.
		Sample.assertFails("-111", () -> client.encodeText("x".getBytes(), 3));
	}

	@Test
	public void endToEnd() throws Exception
	{
		assertEquals("e2e", new String(server.decode(client.encodeE2E("e2e".getBytes()))));
		String html = client.rawEncrypt("raw".getBytes());
		// rawEncrypt returns an HTML page whose ciphertext sits in hex between "var s = '" and
		// "';"; 9 is the length of that opening marker.
		int start = html.indexOf("var s = '") + 9;
		String hex = html.substring(start, html.indexOf("';", start));
		assertEquals("raw", new String(server.decode(XCUtil.hextoBin(hex))));
		assertTrue(html.contains("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a"));
	}

	@Test
	public void cipherMacAndPadSettings() throws Exception
	{
		String[] ciphers = { "SCP3_AMODE_SEEDP5", "SCP3_AMODE_NEAT", "SCP3_AMODE_RC4_128", "SCP3_AMODE_AES" };
		// The n-th id belongs to the n-th name, and the chosen cipher and MAC show up in bytes 1
		// and 2 of every message.
		int[] cipherIds = { 208, 209, 223, 210 };
		String[] macs = { "SCP3_MMODE_SEEDCBCMAC", "SCP3_MMODE_NULL", "SCP3_MMODE_HMACSHA1" };
		int[] macIds = { 241, 255, 240 };
		byte[] plain = "settings seen in a round trip".getBytes();
		try
		{
			for (int i = 0; i < ciphers.length; i++)
			{
				assertTrue(client.setCipherAlg(ciphers[i]));
				for (int j = 0; j < macs.length; j++)
				{
					assertTrue(client.setMacAlg(macs[j]));
					byte[] msg = client.encode(plain);
					assertEquals(cipherIds[i], msg[1] & 0xFF);
					assertEquals(macIds[j], msg[2] & 0xFF);
					assertArrayEquals(plain, server.decode(msg));
				}
			}
			// Unknown or null names return false instead of throwing.
			assertFalse(client.setCipherAlg("SCP3_AMODE_DES"));
			assertFalse(client.setMacAlg(null));
			client.jv2PadMode(0);
			byte[] msg = client.encode(plain);
			// Byte 3 records the pad mode: 0 here and 1 after the finally restores it; mode 2
			// throws.
			assertEquals(0, msg[3]);
			assertArrayEquals(plain, server.decode(msg));
			assertThrows(XCException.class, () -> client.jv2PadMode(2));
		}
		finally
		{
			client.jv2PadMode(1);
		}
		assertEquals(1, client.encode(plain)[3]);
	}

	@Test
	public void sequenceCheck() throws Exception
	{
		byte[] msg = client.encode("once".getBytes());
		server.decode(msg);
		try
		{
			server.seqCheckOn();
			// The message was already decoded once, so with sequence checks on its replay fails
			// with -105; with checks off, the same bytes decode again.
			Sample.assertFails("-105", () -> server.decode(msg));
		}
		finally
		{
			server.seqCheckOff();
		}
		assertEquals("once", new String(server.decode(msg)));
	}

	@Test
	public void sessionIdsAndSessionTable() throws Exception
	{
		XC_v3 c = new XC_v3(), s = new XC_v3();
		// An empty session id is refused.
		assertThrows(XCException.class, () -> s.setSid(new byte[0]));
		assertEquals(0, s.setSid("mine".getBytes()));
		assertEquals("mine", new String(s.getSid()));
		try
		{
			// With the session table on during the exchange, a new object that only sets the sid
			// "kept" can decode c's message; after smanOff, another new object with the same sid
			// has no key (-103).
			c.smanOn();
			c.keyFinal(s.keyFinal(c.keyInit(), "kept", 2));
			XC_v3 fresh = new XC_v3();
			fresh.setSid("kept".getBytes());
			assertEquals("later", fresh.decode(c.encode("later"), false));
		}
		finally
		{
			c.smanOff();
		}
		XC_v3 fresh = new XC_v3();
		fresh.setSid("kept".getBytes());
		Sample.assertFails("-103", () -> fresh.decode(c.encode("later"), false));
	}
}
