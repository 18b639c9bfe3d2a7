/*
 * Tests signatures, envelopes, certificate fields and chain checks using the sample server
 * certificate and key. The certificate is read once as DER, decoded from its PEM file, and the raw
 * key file is passed with the sample password wherever a call takes explicit key material. Text
 * forms return Base64 and binary forms return bytes, so each form is paired with its matching
 * verify or check. Global switches (charset, brief mode) are reset in finally blocks because the
 * object is shared.
 */
package com.sf.xc3;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignTest
{
	private static final byte[] MSG = "signed message".getBytes();
	private static XC_v3 xc;
	private static byte[] cert, key;

	@BeforeClass
	public static void open() throws Exception
	{
		xc = Sample.open(2);
		// decodePem strips the PEM armour, so cert is DER and can be compared with what
		// signGetCert returns.
		cert = XC_v3.decodePem(new String(XCUtil.readFile(Sample.DIR + "server.pem")));
		key = XCUtil.readFile(Sample.DIR + "server.key");
	}

	@Test
	public void signAndVerifyForms() throws Exception
	{
		String b64 = new String(Base64.encode(MSG));
		String signed = xc.sign(MSG);
		// verify and check return the content as Base64; signVerify and signCheck return the raw
		// bytes.
		assertEquals(b64, xc.verify(signed));
		assertEquals(b64, xc.check(signed));
		assertArrayEquals(MSG, xc.signVerify(signed));
		assertArrayEquals(MSG, xc.signCheck(signed));
		// A String sign result is Base64, so it is decoded before the byte[] overload of verify.
		assertEquals(b64, xc.verify(Base64.decode(xc.sign(new String(MSG)))));
		assertArrayEquals(MSG, xc.signVerify(xc.signBin(new String(MSG))));
		assertArrayEquals(MSG, xc.signCheck(xc.signBin(MSG)));
		assertEquals(b64, xc.check(Base64.decode(xc.signText(MSG))));
		assertArrayEquals(MSG, xc.signVerify(xc.sign(MSG, cert, key, Sample.PASS)));
		assertArrayEquals(MSG, xc.signVerify(xc.signBin(MSG, cert, key, Sample.PASS)));
		try
		{
			// signGenText is run under charset 1 and checked by the plain binary verifier.
			xc.setCharset(1);
			assertArrayEquals(MSG, xc.signVerify(xc.signGenText(MSG, cert, key, Sample.PASS)));
		}
		finally
		{
			xc.setCharset(0);
		}
		assertArrayEquals(cert, xc.signGetCert(signed));
		// The signer's certificate comes back as the same DER bytes from the text and the binary
		// signed forms.
		assertArrayEquals(cert, xc.signGetCert(Base64.decode(signed)));
	}

	@Test
	public void changedSignatureOrWrongKeyFails() throws Exception
	{
		byte[] signed = xc.signBin(MSG);
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the message
		// inside the signed data; flipping a bit there gives -107.
		String text = new String(signed, "ISO-8859-1");
		signed[text.indexOf("signed message")] ^= 1;
		Sample.assertFails("-107", () -> xc.signVerify(signed));
		Sample.assertFails("-107", () -> xc.signCheck(signed));
		// A wrong key password fails with -101.
		Sample.assertFails("-101", () -> xc.signBin(MSG, cert, key, "wrong"));
	}

	@Test
	public void briefSignaturesCarryNoCertificate() throws Exception
	{
		int full = xc.signBin(MSG).length;
		try
		{
			xc.signBriefOn();
			byte[] brief = xc.signBin(MSG);
			// Brief signatures are shorter by more than half the certificate's length, carry no
			// certificate (-110), and still verify.
			assertTrue(brief.length < full - cert.length / 2);
			Sample.assertFails("-110", () -> xc.signGetCert(brief));
			assertArrayEquals(MSG, xc.signVerify(brief));
		}
		finally
		{
			xc.signBriefOff();
		}
	}

	@Test
	public void envelopes() throws Exception
	{
		byte[] env = xc.envenc(MSG, cert);
		assertArrayEquals(MSG, xc.envdec(env, cert, key, Sample.PASS));
		// Null certificate, key and password make envdec use the key the object was opened with.
		assertArrayEquals(MSG, xc.envdec(env, null, null, null));
		assertArrayEquals(MSG, xc.envdec2(env, cert, key, Sample.PASS));
		assertArrayEquals(MSG, xc.envdec3(env, null, null, null));
		assertArrayEquals(MSG, xc.envdecE2E(env, Sample.DIR + "server.pem", Sample.DIR + "server.key", Sample.PASS));
		assertArrayEquals(MSG, xc.envdec(xc.envenc(MSG, cert, 0), null, null, null));
		// An envelope made in mode 1 is opened with envdec_addContentInfo rather than envdec.
		assertArrayEquals(MSG, xc.envdec_addContentInfo(xc.envenc(MSG, cert, 1), null, null, null));

		// Mode 2 throws a plain Exception, so only Exception is asserted here; empty input is
		// refused by both envenc and envdec.
		assertThrows(Exception.class, () -> xc.envenc(MSG, cert, 2));
		assertThrows(XCException.class, () -> xc.envenc(new byte[0], cert));
		assertThrows(XCException.class, () -> xc.envdec(new byte[0], null, null, null));
		Sample.assertFails("-101", () -> xc.envdec(env, cert, key, "wrong"));
		Sample.assertFails("-101", () -> xc.envdecE2E(env, Sample.DIR + "server.pem", Sample.DIR + "server.key", "wrong"));
	}

	@Test
	public void certificateInfo() throws Exception
	{
		X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
		String b64 = new String(Base64.encode(cert));
		// Types 1 to 6 give subject, issuer, serial, start time, end time and a certificate OID;
		// type 7 is refused.
		assertEquals("CN=xc3 server,O=XC3 Test,C=KR", xc.getCertInfo(cert, 1, 0, null));
		assertEquals("CN=XC3 Test CA,O=XC3 Test,C=KR", xc.getCertInfo(b64, 2, 1, "UTF-8"));
		// The serial is uppercase hex, matching BigInteger.toString(16) once upper-cased; an empty
		// charset name is accepted.
		assertEquals(x.getSerialNumber().toString(16).toUpperCase(), xc.getCertInfo(cert, 3, 0, ""));
		String before = xc.getCertInfo(cert, 4, 0, null), after = xc.getCertInfo(cert, 5, 1, null);
		// The start time is 12 digits followed by Z; diffTime between the two times must equal the
		// whole days of validity counted by the JDK's own parser.
		assertTrue(before.matches("\\d{12}Z"));
		long days = ChronoUnit.DAYS.between(x.getNotBefore().toInstant().atZone(ZoneOffset.UTC).toLocalDate(),
			x.getNotAfter().toInstant().atZone(ZoneOffset.UTC).toLocalDate());
		assertEquals(days, XCUtil.diffTime(before.getBytes(), after.getBytes()));
		assertEquals("1.2.3.4.5", xc.getCertInfo(cert, 6, 0, null));
		Sample.assertFails("-111", () -> xc.getCertInfo(cert, 7, 0, null));
	}

	@Test
	public void certificateInfoWithHangulNamesPast2049() throws Exception
	{
		// made with openssl req -x509 -subj "/C=KR/O=바 테스트/CN=홍길동" -utf8 -days 12000:
		// notBefore Dec 16 2026, notAfter Oct 24 2059
		byte[] named = XCUtil.readFile("test-classes/names.pem");
		assertEquals("CN=홍길동,O=바 테스트,C=KR", xc.getCertInfo(named, 1, 0, "UTF-8"));
		// diffTime counts whole days between the two times, so the span comes out as the
		// certificate's full validity length.
		assertEquals(12000, XCUtil.diffTime(xc.getCertInfo(named, 4, 0, null).getBytes(), xc.getCertInfo(named, 5, 0, null).getBytes()));
	}

	@Test
	public void chainValidation() throws Exception
	{
		byte[] ca = XC_v3.decodePem(new String(XCUtil.readFile(Sample.DIR + "ca.pem")));
		// A chain is the DER certificates placed back to back, leaf first, with the count passed
		// as tcc.
		byte[] chain = new byte[cert.length + ca.length];
		System.arraycopy(cert, 0, chain, 0, cert.length);
		System.arraycopy(ca, 0, chain, cert.length, ca.length);
		assertEquals(0, XC_v3.validateChain(cert, 1, 0));
		assertEquals(0, XC_v3.validateChain(chain, 2, 0));
		// flag 1 takes the PEM file's bytes instead of DER.
		assertEquals(0, XC_v3.validateChain(XCUtil.readFile(Sample.DIR + "server.pem"), 1, 1));
		assertEquals(0, XC_v3.validateChain(ca, 1, 0));
		// A count of 0 throws, and a count of 2 with one certificate gives -111.
		assertThrows(XCException.class, () -> XC_v3.validateChain(cert, 0, 0));
		Sample.assertFails("-111", () -> XC_v3.validateChain(cert, 2, 0));
	}
}
