/*
 * Tests the library's diagnostic output. Most of it is printed by the native side and not through
 * System.out, so main runs one printing job in a child JVM and child() captures the child's merged
 * stdout and stderr for an exact string comparison. Only the trace log and the error texts are
 * checked in-process. Printed hex dumps share one layout: an 8-digit hex offset, then " XX" for
 * each byte padded to 48 columns, two spaces, and an ASCII column.
 */
package com.sf.xc3;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DiagTest
{
	/** Runs one job in a child JVM, where the tests below read what the library prints. */
	public static void main(String[] args) throws Exception
	{
		XC_v3 xc = new XC_v3();
		if (args[0].equals("binout"))
		{
			// 18 bytes give one full 16-byte line and a second line at offset 00000010 holding the
			// last 2 bytes.
			xc.binout("0123456789abcdef\n!".getBytes(), 18);
			// len 2 stops before 'B', and the zero byte is shown as '.' in the ASCII column.
			xc.binout("title", new byte[] { 'A', 0, 'B' }, 2);
			// A null array and a zero length print nothing; only len 4 on a 3-byte array prints
			// the warning.
			xc.binout(null, 5);
			xc.binout(new byte[3], 0);
			xc.binout(new byte[3], 4);
		}
		else if (args[0].equals("inteTest"))
		{
			try
			{
				xc.inteTest();
			}
			catch (XCException e)
			{
				System.out.println(e.getMessage());
			}
		}
		else if (args[0].equals("error"))
		{
			try
			{
				// Nine zero bytes are refused as bad input (-111), and error then prints that last
				// failure with and without a prefix.
				xc.decode(new byte[9]);
			}
			catch (XCException e)
			{
				xc.error("decode");
			}
			xc.error(null);
		}
		else
		{
			XC_v3 client = Sample.open(1), server = Sample.open(2);
			server.keyFinal(client.keyInit(), "sid-s", 2);
			server.xcStatus("server");
			xc.xcVersion("version");
		}
	}

	/**
	 * Starts the same java binary with classes and test-classes resolved against the current
	 * directory, so the child sees the same code and native library while running in dir.
	 */
	private static String child(File dir, String job) throws Exception
	{
		File out = File.createTempFile("diag", ".out");
		String java = System.getProperty("java.home") + "/bin/java";
		String cp = new File("classes").getAbsolutePath() + File.pathSeparator + new File("test-classes").getAbsolutePath();
		// Output goes to a file rather than a pipe, so the child can never block on a full pipe
		// buffer while the parent waits.
		Process p = new ProcessBuilder(java, "-cp", cp, "-Djava.library.path=" + System.getProperty("java.library.path"),
			"com.sf.xc3.DiagTest", job).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// A nonzero exit means the job threw, so the captured text is never compared after a
		// crash.
		assertEquals(0, p.waitFor());
		String text = new String(Files.readAllBytes(out.toPath()));
		out.delete();
		return text;
	}

	@Test
	public void hexDumpsOnStdout() throws Exception
	{
		// For the second line, " 0A 21" is padded to 48 columns, so the ASCII column ".!" lines up
		// with the full line above.
		String expected = "00000000  30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66  0123456789abcdef\n"
			+ "00000010 " + String.format("%-48s", " 0A 21") + "  .!\n"
			+ "title\n"
			+ "00000000 " + String.format("%-48s", " 41 00") + "  A.\n"
			+ "len is greater than length of data.\n";
		assertEquals(expected, child(new File("."), "binout"));
	}

	@Test
	public void inteTestDumpsTheJar() throws Exception
	{
		File dir = Files.createTempDirectory("inte").toFile();
		// A fresh empty directory has no xc3.jar, so the first run prints the not-found text;
		// after "PK" is written, the same job dumps those two bytes under the file name.
		assertTrue(child(dir, "inteTest").startsWith("FileNotFoundException occured : ./xc3.jar"));
		XCUtil.saveFile(new File(dir, "xc3.jar").getPath(), "PK".getBytes());
		assertEquals("xc3.jar\n00000000 " + String.format("%-48s", " 50 4B") + "  PK\n", child(dir, "inteTest"));
		new File(dir, "xc3.jar").delete();
		dir.delete();
	}

	@Test
	public void errorTellsTheLastFailure() throws Exception
	{
		assertEquals("decode: -111 bad input format or value\n-111 bad input format or value\n", child(new File("."), "error"));
		XC_v3 xc = new XC_v3();
		try
		{
			// msgLong adds the "XC3 error <code>: " prefix; the finally restores short texts so
			// later assertions and tests see the plain form.
			xc.msgLong();
			assertEquals("XC3 error -104: decryption or MAC failure", xc.errorMsg(-104));
		}
		finally
		{
			xc.msgShort();
		}
		assertEquals("decryption or MAC failure", xc.errorMsg(-104));
		// A code without a known text falls back to "unknown error".
		assertEquals("unknown error", xc.errorMsg(-1));
	}

	@Test
	public void statusAndVersion() throws Exception
	{
		String[] lines = child(new File("."), "status").split("\n");
		// The status line is the third line of the child's output and reports the session id set
		// during the exchange.
		assertEquals("server: key yes, sid 'sid-s', sent 0, received 0, cipher 210, mac 240, pad 1, sman off, seqCheck off, signBrief off", lines[2]);
		assertTrue(lines[3], lines[3].startsWith("version: xc3 stand-in 1.0, OpenSSL 3."));
	}

	@Test
	public void traceAndDumpInTheLog() throws Exception
	{
		File log = new File("xc3.log");
		// The log is deleted first so it holds only this test's lines.
		log.delete();
		XC_v3 xc = new XC_v3();
		xc.tracein("outer");
		xc.tracein("inner");
		xc.fbinOut("dump", "AB".getBytes(), 2);
		xc.traceout();
		xc.traceout();
		// Each trace level indents two spaces; the third traceout, with nothing left open, adds no
		// line.
		xc.traceout();
		String expected = "-> outer\n  -> inner\ndump\n00000000 " + String.format("%-48s", " 41 42") + "  AB\n  <- inner\n<- outer\n";
		assertEquals(expected, new String(Files.readAllBytes(log.toPath())));
	}

	@Test
	public void getModeTellsTheInitModes() throws Exception
	{
		// A fresh object reports 0; after setMode(2) the reported value is 3, not 2.
		assertEquals(0, new XC_v3().getMode());
		assertEquals(1, Sample.open(1).getMode());
		assertEquals(3, Sample.open(2).getMode());
	}
}
