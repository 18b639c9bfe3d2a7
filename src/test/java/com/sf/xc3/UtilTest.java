/*
 * Tests the helper conversions and files: Base64 and hex text, file save and read with an offset,
 * day counts from certificate time strings, and PEM armour. Each helper is checked by a round
 * trip, and bad input must throw. Files are written into the working directory.
 */
package com.sf.xc3;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class UtilTest
{
	private static final byte[] DATA = { 0, 1, (byte) 0xFF, 'a', 'b' };

	@Test
	public void base64RoundTripAndBadText() throws Exception
	{
		// n runs from 0 to 5, so the empty input and every remainder modulo 3 are covered, and the
		// output is compared with java.util.Base64.
		for (int n = 0; n <= DATA.length; n++)
		{
			byte[] bin = Arrays.copyOf(DATA, n);
			String text = XCUtil.bintoText(bin);
			assertEquals(java.util.Base64.getEncoder().encodeToString(bin), text);
			assertArrayEquals(bin, XCUtil.texttoBin(text));
		}
		assertThrows(Exception.class, () -> XCUtil.texttoBin("a*b="));
	}

	@Test
	public void hexRoundTripAndBadHex() throws Exception
	{
		// Hex output is uppercase, lowercase input is accepted, and a non-hex digit fails with
		// -111.
		assertEquals("0001FF6162", XCUtil.bintoHex(DATA));
		assertArrayEquals(DATA, XCUtil.hextoBin("0001ff6162"));
		Exception e = assertThrows(Exception.class, () -> XCUtil.hextoBin("0G"));
		assertTrue(e.getMessage().endsWith("-111"));
	}

	@Test
	public void filesAndCertText() throws Exception
	{
		XCUtil.saveFile("util.bin", DATA);
		assertArrayEquals(DATA, XCUtil.readFile("util.bin"));
		// getCert returns the file as Base64 and getCertHex returns it as hex.
		assertEquals("AAH/YWI=", XCUtil.getCert("util.bin"));
		assertEquals("0001FF6162", XCUtil.getCertHex("util.bin"));
		// Offset 3 and length 2 save only the bytes 'a' and 'b'.
		XCUtil.saveFile("util.bin", DATA, 3, 2);
		assertEquals("ab", new String(XCUtil.readFile("util.bin")));
	}

	@Test
	public void daysAcrossLeapDays() throws Exception
	{
		// 000301 counts as day 61: 31 + 29 + 1, since year 00 is a leap year.
		assertEquals(61, XCUtil.getTimeNum("000301".getBytes()));
		// Across a leap February, 240228 to 240301 is 2 days; the later form with time and Z is
		// accepted, and an earlier second argument gives a negative result.
		assertEquals(2, XCUtil.diffTime("240228".getBytes(), "240301".getBytes()));
		assertEquals(366, XCUtil.diffTime("240101".getBytes(), "250101".getBytes()));
		assertEquals(59, XCUtil.diffTime("250101000000Z".getBytes(), "250301000000Z".getBytes()));
		assertEquals(-1, XCUtil.diffTime("250101".getBytes(), "241231".getBytes()));
	}

	@Test
	public void pemRoundTripAndNulls() throws Exception
	{
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (i * 7);
		}
		String pem = XC_v3.encodePem(data, "TEST");
		String[] lines = pem.split("\n");
		assertEquals("-----BEGIN TEST-----", lines[0]);
		// 100 bytes give 136 Base64 characters, split 64, 64, 8, so the END line sits at index 4.
		assertEquals(64, lines[1].length());
		assertEquals("-----END TEST-----", lines[4]);
		// CRLF line ends are accepted when decoding.
		assertArrayEquals(data, XC_v3.decodePem(pem.replace("\n", "\r\n")));

		XCUtil.saveFile("pem.bin", data);
		// encodePemFile gives the same text as encodePem on the bytes in the file.
		assertEquals(pem, XC_v3.encodePemFile("pem.bin", "TEST"));
		XC_v3.decodePemFile("pem.out", pem);
		assertArrayEquals(data, XCUtil.readFile("pem.out"));

		// A null argument in any PEM call throws XCException.
		assertThrows(XCException.class, () -> XC_v3.encodePem(null, "TEST"));
		assertThrows(XCException.class, () -> XC_v3.encodePem(data, null));
		assertThrows(XCException.class, () -> XC_v3.encodePemFile(null, "TEST"));
		assertThrows(XCException.class, () -> XC_v3.decodePem(null));
		assertThrows(XCException.class, () -> XC_v3.decodePemFile(null, pem));
		assertThrows(XCException.class, () -> XC_v3.decodePemFile("pem.out", null));
	}
}
