/*
 * Reads and writes whole files and converts bytes to and from a text form and a hex form through
 * XC_v3_Native. Each native call fills a buffer that the caller has sized and returns a byte
 * count, or a negative code that becomes an Exception. getCert and getCertHex read a file the same
 * way readFile does, then pass its bytes to bintoText or bintoHex. getTimeNum and diffTime count
 * the days between two ASCII "YYMMDD" dates.
 */
package com.sf.xc3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XCUtil {
	public static void saveFile(String path, byte[] data)
		throws FileNotFoundException, IOException {
		FileOutputStream fo = new FileOutputStream(path);
		try {
			fo.write(data);
		} finally {
			fo.close();
		}
	}

	public static void saveFile(String path, byte[] data, int offset,
		int length) throws FileNotFoundException, IOException {
		FileOutputStream fo = new FileOutputStream(path);
		try {
			fo.write(data, offset, length);
		} finally {
			fo.close();
		}
	}

	public static byte[] readFile(String path) throws FileNotFoundException,
		IOException {
		File f = new File(path);
		long len = f.length();
		// The buffer is sized from File.length(), which gives 0 for a missing path, so the
		// FileInputStream constructor that follows is what throws FileNotFoundException.
		byte[] data = new byte[(int) len];
		FileInputStream fi = new FileInputStream(path);
		try {
			fi.read(data);
		} finally {
			fi.close();
		}
		return data;
	}

	public static String getCert(String path) throws FileNotFoundException,
		IOException, Exception {
		File f = new File(path);
		long len = f.length();
		byte[] data = new byte[(int) len];
		FileInputStream fi = new FileInputStream(path);
		try {
			fi.read(data);
		} finally {
			fi.close();
		}
		// The whole file is taken as binary and handed to bintoText, so the result is the native
		// text form of those bytes.
		return bintoText(data);
	}

	public static String getCertHex(String path)
		throws FileNotFoundException, IOException, Exception {
		File f = new File(path);
		long len = f.length();
		byte[] data = new byte[(int) len];
		FileInputStream fi = new FileInputStream(path);
		try {
			fi.read(data);
		} finally {
			fi.close();
		}
		return bintoHex(data);
	}

	public static String bintoText(byte[] BinaryValue)
		throws NullPointerException, Exception {
		if (BinaryValue == null) {
			throw new NullPointerException("BinaryValue is null.");
		}
		// The buffer is sized at four thirds of the input plus four, so 3 input bytes get an
		// 8-byte buffer.
		byte[] ResultBuf = new byte[(BinaryValue.length * 4 / 3) + 4];
		int result = XC_v3_Native.bintoText(ResultBuf, BinaryValue,
			BinaryValue.length);
		if (result < 0) {
			throw new Exception("bintoText() : XC_BINTOTEXT() returned." + result);
		} else {
			// The native result is the number of bytes written, and only that many are kept.
			byte[] tmpStr = new byte[result];
			System.arraycopy(ResultBuf, 0, tmpStr, 0, result);
			return new String(tmpStr);
		}
	}

	public static byte[] texttoBin(String textValue)
		throws NullPointerException, Exception {
		if (textValue == null) {
			throw new NullPointerException("textValue is null.");
		}
		byte[] TextValuebuf = textValue.getBytes();
		// The buffer is sized at three quarters of the text plus three, so 8 text bytes get a
		// 9-byte buffer.
		byte[] ResultBuf = new byte[(TextValuebuf.length * 3 / 4) + 3];
		int result = XC_v3_Native.texttoBin(ResultBuf, TextValuebuf,
			TextValuebuf.length);
		if (result < 0) {
			throw new Exception("texttoBin() : XC_TEXTTOBIN() returned." + result);
		} else {
			byte[] tmpStr = new byte[result];
			System.arraycopy(ResultBuf, 0, tmpStr, 0, result);
			return tmpStr;
		}
	}

	public static String bintoHex(byte[] BinaryValue)
		throws NullPointerException, Exception {
		if (BinaryValue == null) {
			throw new NullPointerException("BinaryValue is null.");
		}

		// The buffer holds two output bytes per input byte plus one, so 3 bytes get 7.
		byte[] ResultBuf = new byte[(BinaryValue.length * 2) + 1];
		int result = XC_v3_Native.bintoHex(ResultBuf, BinaryValue,
			BinaryValue.length);
		if (result < 0) {
			throw new Exception("bintoHex() : XC_BINTOHEX() returned." + result);
		} else {
			// The last buffer byte is always dropped and result is not used for the length, so the
			// string is always twice the input length.
			byte[] tmpStr = new byte[ResultBuf.length - 1];
			System
				.arraycopy(ResultBuf, 0, tmpStr, 0, ResultBuf.length - 1);
			return new String(tmpStr);
		}
	}

	public static byte[] hextoBin(String HexValue)
		throws NullPointerException, Exception {
		if (HexValue == null) {
			throw new NullPointerException("HexValue is null.");
		}
		// The buffer holds one byte per two characters, and it is returned whole without trimming
		// to result.
		byte[] ResultBuf = new byte[HexValue.length() / 2];
		int result = XC_v3_Native.hextoBin(ResultBuf, HexValue.getBytes(),
			HexValue.length());
		if (result < 0) {
			throw new Exception("bintoHex() : XC_BINTOHEX() returned." + result);
		} else {
			return ResultBuf;
		}
	}

	// Converts an ASCII "YYMMDD" date into a day count.
	public static int getTimeNum(byte[] time) {
		int[] nday = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304,
			334 };
		// Subtracting 0x30 turns an ASCII digit into its value, so year is 0 to 99.
		int year = (time[0] - 0x30) * 10 + (time[1] - 0x30);
		int month = (time[2] - 0x30) * 10 + (time[3] - 0x30);
		int day = (time[4] - 0x30) * 10 + (time[5] - 0x30);
		// nday holds the days before each month of a non-leap year, so month must be 1 to 12 or
		// the index throws.
		int tnum = year * 365 + nday[month - 1] + day;
		// Adds the leap days of the years before (00, 04, ...), plus one more once past February
		// of a leap year. Example: "000301" gives 0*365 + 59 + 1 + 0 + 1 = 61.
		tnum += (year + 3) / 4;
		if (month > 2 && year % 4 == 0) tnum++;
		return tnum;
	}

	/**
	 * A positive result means time2 is later. Example: "000101" gives 1 and "000301" gives 61, so
	 * the difference is 60.
	 */
	public static int diffTime(byte[] time1, byte[] time2) {
		int t1 = getTimeNum(time1);
		int t2 = getTimeNum(time2);
		return t2 - t1;
	}
}
