/*
 * Java front end to a native library reached through XC_v3_Native, exposing keyInit/keyFinal,
 * encode/decode, envelope, sign, verify and identity calls, with PEM text conversion done in Java.
 * Almost every method follows one pattern: check the arguments, allocate an output buffer sized
 * from the input plus a fixed margin, and call native. A negative return is treated as an error
 * code and thrown in an XCException; otherwise the reported number of bytes is copied out and
 * often Base64-encoded. Each instance owns a native context handle used by the key-exchange,
 * encode/decode and session methods, while the envelope, signing and configuration calls take no
 * context. All instances share static state: the charset that turns Strings into bytes and back,
 * and per-mode flags that let init run the native setup once for the client and once for the
 * server.
 */
package com.sf.xc3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;


public class XC_v3
{
	/**
	 * Handle to a native context, obtained when the object is built and passed to every ctx-taking
	 * native call (key exchange, encode/decode, session ID, status); the value 0 marks it as
	 * released by close.
	 */
	private long ctx = XC_v3_Native.createCtx();

	private String pass;
	private String conf;
	private int mode;

	/**
	 * The charset is static, so setCharset on any instance changes encoding and decoding for every
	 * instance. 0 means the platform default, 1 means EUC_KR and 2 means UTF-8. setCharset refuses
	 * values below 0 or above 4; 3 and 4 make the charset-dependent methods throw when they are
	 * called.
	 */
	private static int charset = 0;

	/**
	 * Process-wide flags, one for client mode 1 and one for server mode 2, that make init skip the
	 * native setup once it has succeeded for that mode; they are only read and written inside the
	 * init_sync lock.
	 */
	private static boolean initedc = false, initeds = false;
	private static int result = 0;
	/**
	 * Lock shared by all instances so that two threads cannot both run the native init for the
	 * same mode.
	 */
	private static Object init_sync = new Object();

	/**
	 * Transfer modes accepted by keyInit(int) and keyinitBin(int); any other value is rejected
	 * before the native call.
	 */
	public final static int XC_TMODE_KEY = 10;
	public final static int XC_TMODE_MSG = 20;
	public final static int XC_TMODE_RESUME = 30;
	public final static int XC_TMODE_KEYEX = 40;
	public final static int XC_TMODE_KEYEX_V3 = 60;
	public final static int XC_TMODE_MSG_V3 = 70;


	public static int SCP3_CMODE_RSA_NULL = 1;
	public static int SCP3_CMODE_RSA_RSA = 2;
	public static int SCP3_CMODE_SHAREDMAC = 3;


	/**
	 * Fixed byte prefix that envdec_addContentInfo places between its outer header and its inner
	 * header; its length enters the outer length field written there.
	 */
	public final static byte[] pkcs7EnvelopedData = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x07, 0x03};

	public XC_v3()
	{
	}

	/**
	 * Reads ./xc3.jar relative to the working directory and dumps all of its bytes through the
	 * native titled binout. File errors are rethrown as XCException carrying the original message.
	 */
	public void inteTest() throws XCException
	{
		byte[] rawcert = null;
		try
		{
			rawcert = XCUtil.readFile("./xc3.jar");
		}
		catch (FileNotFoundException e)
		{
			throw new XCException("FileNotFoundException occured : " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new XCException("IOException occured : " + e.getMessage());
		}

		binout("xc3.jar", rawcert, rawcert.length);

	}

	public void setPass(String pass)
	{
		this.pass = pass;
	}

	public void setConf(String conf)
	{
		this.conf = conf;
	}

	/**
	 * Uses whatever pass and conf were set earlier, so setPass and setConf must be called first; a
	 * null conf makes init throw. The native return value is only printed, and a second call for
	 * the same mode prints 1 because init then skips the native setup.
	 */
	public void setMode(int mode) throws NullPointerException, Exception
	{
		this.mode = mode;
		int rtn = this.init(pass, this.conf, this.mode);
		System.out.println("XC_v3 init() returned " + rtn);
	}

	public void close()
	{
		// Makes close idempotent: after the first call ctx is 0, so later calls do nothing and
		// never free the same handle twice.
		if (ctx == 0)
		{
			return;
		}

		XC_v3_Native.removeCtx(ctx);
		ctx = 0;
	}

	/**
	 * Frees the current native context and stores a freshly created one, so later calls on this
	 * instance run against a new context.
	 */
	public void renew()
	{
		XC_v3_Native.removeCtx(ctx);
		ctx = XC_v3_Native.createCtx();
	}

	/**
	 * Runs the native library setup at most once per mode per process. Only conf is checked for
	 * null, and pass goes to the native call as given; mode must be 1 (client) or 2 (server). The
	 * first successful call for a mode returns the native result, which is at least 0, and later
	 * calls for that mode return 1 without calling native. A negative native result throws and
	 * leaves the flag unset, so the next call tries again.
	 */
	public int init(String pass, String conf, int mode) throws XCException
	{
		if (conf == null)
		{
			throw new XCException("pass or conf is null.");
		}

		if (mode != 1 && mode != 2)
		{
			throw new XCException("mode is neither 1[client] nor 2[server].");
		}

		// The flag check, the native call and the flag update happen under one lock, so concurrent
		// first calls cannot both run the native setup.
		synchronized (init_sync)
		{
			int rtn;
			if (mode == 1)
			{
				if (initedc)
				{
					return 1;
				}

				rtn = XC_v3_Native.init(pass, conf, mode);

				if (rtn < 0)
				{
					throw new XCException("library init failed : " + rtn);
				}

				initedc = true;
			}
			else
			{
				if (initeds)
				{
					return 1;
				}

				rtn = XC_v3_Native.init(pass, conf, mode);

				if (rtn < 0)
				{
					throw new XCException("library init failed : " + rtn);
				}

				initeds = true;
			}

			return rtn;
		}
	}

	/**
	 * Lets the native side fill a 2048-byte buffer for this context. The non-negative return is
	 * the message length; that many bytes are copied out and returned as Base64, and a negative
	 * return becomes an XCException.
	 */
	public String keyInit() throws XCException
	{
		byte[] msg = new byte[2048];
		int rtn;
		rtn = XC_v3_Native.keyInit(ctx, msg);

		if (rtn < 0)
		{
			throw new XCException("keyInit() : XC_DECODE() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);
		return new String(Base64.encode(ret));

	}

	/**
	 * Same as keyInit() but forwards one of the six XC_TMODE_* values to keyInitMode; for example
	 * 20 (XC_TMODE_MSG) is accepted, while 50 throws before any native call.
	 */
	public String keyInit(int mode) throws XCException
	{
		byte[] msg = new byte[2048];
		int rtn;

		if ((mode != XC_TMODE_KEY) &&
				(mode != XC_TMODE_MSG) && (mode != XC_TMODE_RESUME) &&
				(mode != XC_TMODE_KEYEX) && (mode != XC_TMODE_KEYEX_V3) && (mode != XC_TMODE_MSG_V3))
		{
			throw new XCException("invalid mode.");
		}

		rtn = XC_v3_Native.keyInitMode(ctx, msg, mode);
		if (rtn < 0)
		{
			throw new XCException("keyInit() : XC_DECODE() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);
		return new String(Base64.encode(ret));
	}

	/**
	 * Binary form of keyInit(): same native call and 2048-byte buffer, returning the raw message
	 * bytes without Base64.
	 */
	public byte[] keyinitBin() throws XCException
	{
		byte[] msg = new byte[2048];
		int rtn;
		rtn = XC_v3_Native.keyInit(ctx, msg);

		if (rtn < 0)
		{
			throw new XCException("keyInit() : XC_DECODE() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);

		return ret;
	}

	/**
	 * Binary form of keyInit(int) with the same six-mode check before keyInitMode is called.
	 */
	public byte[] keyinitBin(int mode) throws XCException
	{
		byte[] msg = new byte[2048];
		int rtn;

		if ((mode != XC_TMODE_KEY) &&
				(mode != XC_TMODE_MSG) && (mode != XC_TMODE_RESUME) &&
				(mode != XC_TMODE_KEYEX) && (mode != XC_TMODE_KEYEX_V3) && (mode != XC_TMODE_MSG_V3))
		{
			throw new XCException("mode is neither 10 nor 20 nor 30 nor 40 nor 60 nor 70.");
		}
		rtn = XC_v3_Native.keyInitMode(ctx, msg, mode);

		if (rtn < 0)
		{
			throw new XCException("keyInit() : XC_DECODE() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);

		return ret;
	}

	/**
	 * Base64-decodes the peer's token and continues in the byte[] overload, which applies the mode
	 * rule for the return value.
	 */
	public String keyFinal(String message, String sid, int mode) throws XCException
	{
		if (message == null)
		{
			throw new XCException("token is null.");
		}
		return keyFinal(Base64.decode(message), sid, mode);
	}

	public String keyFinal(String message, int mode) throws XCException
	{
		return keyFinal(message, null, mode);
	}

	/**
	 * Completes the exchange on this context with the peer's token and an optional session ID. The
	 * sid is converted with the platform default charset, not the static charset setting, and a
	 * null sid is sent as an empty array of length 0. The reply lands in a 2048-byte buffer. Only
	 * mode 2 returns it, Base64-encoded; any other mode returns null after a successful native
	 * call.
	 */
	public String keyFinal(byte[] message, String sid, int mode) throws XCException
	{
		if (message == null)
		{
			throw new XCException("token is null.");
		}

		int rtn = 0;
		byte[] msg = new byte[2048];
		if (sid != null)
		{
			rtn = XC_v3_Native.keyFinal(ctx, msg, message, message.length, sid.getBytes(), sid.getBytes().length);
		}
		else
		{
			rtn = XC_v3_Native.keyFinal(ctx, msg, message, message.length, new byte[0], 0);
		}

		if (rtn < 0)
		{
			throw new XCException("keyFinal() : XC_DECODE() returned." + rtn);
		}

		if (mode == 2)
		{
			byte[] ret = new byte[rtn];
			System.arraycopy(msg, 0, ret, 0, rtn);
			return new String(Base64.encode(ret));
		}
		else
		{
			return null;
		}
	}

	public String keyFinal(byte[] message, int mode) throws XCException
	{

		return keyFinal(message, null, mode);
	}

	/**
	 * Variant that always returns the raw reply bytes copied from the 2048-byte buffer, whatever
	 * the mode; sid handling matches the three-argument overload.
	 */
	public byte[] keyFinal(byte[] message, String sid) throws XCException
	{
		if (message == null)
		{
			throw new XCException("token is null.");
		}

		int rtn = 0;
		byte[] msg = new byte[2048];
		if (sid != null)
		{
			rtn = XC_v3_Native.keyFinal(ctx, msg, message, message.length, sid.getBytes(), sid.getBytes().length);
		}
		else
		{
			rtn = XC_v3_Native.keyFinal(ctx, msg, message, message.length, new byte[0], 0);
		}

		if (rtn < 0)
		{
			throw new XCException("keyFinal() : XC_DECODE() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);

		return ret;
	}

	/**
	 * Base64-decodes and delegates; the int result follows the rule of the byte[] overload.
	 */
	public int keyFinal(String message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("token is null.");
		}

		return keyFinal(Base64.decode(message));
	}

	/**
	 * Runs keyFinal without a session ID and folds the native result into two values. A result of
	 * 300 is returned as is, and any other non-negative result becomes 1, so native results of 0
	 * or 500 both return 1. The reply bytes left in the buffer are discarded.
	 */
	public int keyFinal(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("token is null.");
		}

		int rtn = 0;
		byte[] msg = new byte[2048];
		rtn = XC_v3_Native.keyFinal(ctx, msg, message, message.length, new byte[0], 0);

		if (rtn < 0)
		{
			throw new XCException("keyFinal() : XC_DECODE() returned." + rtn);
		}
		if (rtn != 300)
		{
			return 1;
		}
		return rtn;
	}


	/**
	 * Encrypts a text under this context together with a session ID. Both strings are turned into
	 * bytes with the static charset (0 default, 1 EUC_KR, 2 UTF-8), and charset 3 or 4 throws. The
	 * output buffer is the plain byte count plus 100, so for "abc" in UTF-8 it is 103 bytes. The
	 * returned length selects the bytes to copy out, and the result is returned as Base64.
	 */
	public String encode(String msg, String sid) throws java.io.UnsupportedEncodingException, XCException
	{

		int plainLength = 0;
		int rtn = 0;
		int IdLength = 0;

		if (msg == null)
		{
			throw new XCException("plain is null.");
		}
		else if (sid == null)
		{
			throw new XCException("sid is null.");
		}

		// Byte lengths are taken first so the output buffer can be sized; the second charset
		// branch then encodes both strings again for the native call.
		if (charset == 0)
		{
			plainLength = msg.getBytes().length;
			IdLength = sid.getBytes().length;
		}
		else if (charset == 1)
		{
			plainLength = msg.getBytes("EUC_KR").length;
			IdLength = sid.getBytes("EUC_KR").length;
		}
		else if (charset == 2)
		{
			plainLength = msg.getBytes("UTF-8").length;
			IdLength = sid.getBytes("UTF-8").length;
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		byte[] tmpByteArray = new byte[plainLength + 100];
		if (charset == 0)
		{
			rtn = XC_v3_Native.encodeID(ctx, tmpByteArray, msg.getBytes(), plainLength, sid.getBytes(), IdLength);

			if (rtn < 0)
			{
				throw new XCException("encode() : XC_ENCODE() returned." + rtn);
			}
		}
		else if (charset == 1)
		{
			rtn = XC_v3_Native.encodeID(ctx, tmpByteArray, msg.getBytes("EUC_KR"), plainLength, sid.getBytes("EUC_KR"), IdLength);

			if (rtn < 0)
			{
				throw new XCException("encode() : XC_ENCODE() returned." + rtn);
			}
		}
		else if (charset == 2)
		{
			rtn = XC_v3_Native.encodeID(ctx, tmpByteArray, msg.getBytes("UTF-8"), plainLength, sid.getBytes("UTF-8"), IdLength);

			if (rtn < 0)
			{
				throw new XCException("encode() : XC_ENCODE() returned." + rtn);
			}
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);

		return new String(Base64.encode(result));

	}

	/**
	 * Binary variant: neither the message nor the session ID may be null or empty, the buffer is
	 * the message length plus 100, and the raw native output is returned without Base64.
	 */
	public byte[] encode(byte[] message, byte[] sessionID) throws XCException
	{
		if ((message == null) || (message.length == 0))
		{
			throw new XCException("plain is null or empty.");
		}

		if ((sessionID == null) || (sessionID.length == 0))
		{
			throw new XCException("sid is null or empty.");
		}

		int msgLen = message.length;
		int IdLength = sessionID.length;

		byte[] tmpByteArray = new byte[msgLen + 100];
		int rtn = XC_v3_Native.encodeID(ctx, tmpByteArray, message, msgLen, sessionID, IdLength);
		if (rtn < 0)
		{
			throw new XCException("encode() : XC_ENCODE() returned." + rtn);
		}
		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);
		return result;
	}


	/**
	 * Same as the binary two-argument encode but without a session ID, calling the plain native
	 * encode on this context.
	 */
	public byte[] encode(byte[] message) throws XCException
	{
		if ((message == null) || (message.length == 0))
		{
			throw new XCException("plain is null or empty.");
		}

		int msgLen = message.length;

		byte[] tmpByteArray = new byte[msgLen + 100];
		int rtn = XC_v3_Native.encode(ctx, tmpByteArray, message, msgLen);
		if (rtn < 0)
		{
			throw new XCException("encode() : XC_ENCODE() returned." + rtn);
		}
		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);
		return result;
	}

	/**
	 * Text variant of encode(byte[]). The message is converted with the static charset, encrypted
	 * without a session ID and returned as Base64. An empty string is not rejected here; it
	 * reaches native with length 0.
	 */
	public String encode(String msg) throws java.io.UnsupportedEncodingException, XCException
	{

		int plainLength = 0;
		int rtn = 0;

		if (msg == null)
		{
			throw new XCException("plain is null.");
		}

		if (charset == 0)
		{
			plainLength = msg.getBytes().length;
		}
		else if (charset == 1)
		{
			plainLength = msg.getBytes("EUC_KR").length;
		}
		else if (charset == 2)
		{
			plainLength = msg.getBytes("UTF-8").length;
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		byte[] tmpByteArray = new byte[plainLength + 100];
		if (charset == 0)
		{
			rtn = XC_v3_Native.encode(ctx, tmpByteArray, msg.getBytes(), plainLength);

			if (rtn < 0)
			{
				throw new XCException("encode() : XC_ENCODE() returned." + rtn);
			}
		}
		else if (charset == 1)
		{
			rtn = XC_v3_Native.encode(ctx, tmpByteArray, msg.getBytes("EUC_KR"), plainLength);

			if (rtn < 0)
			{
				throw new XCException("encode() : XC_ENCODE() returned." + rtn);
			}
		}
		else if (charset == 2)
		{
			rtn = XC_v3_Native.encode(ctx, tmpByteArray, msg.getBytes("UTF-8"), plainLength);

			if (rtn < 0)
			{
				throw new XCException("encode() : XC_ENCODE() returned." + rtn);
			}
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);

		return new String(Base64.encode(result));

	}

	/**
	 * Calls native encodeE2E on this context with an output buffer of the message length plus 1024
	 * and returns the raw result; an empty or null message is rejected before the call.
	 */
	public byte[] encodeE2E(byte[] message) throws XCException
	{
		if ((message == null) || (message.length == 0))
		{
			throw new XCException("plain is null or empty.");
		}

		int msgLength = message.length;

		byte[] encMsg = new byte[msgLength + 1024];
		int ret = XC_v3_Native.encodeE2E(ctx, encMsg, message, msgLength);

		if (ret < 0)
		{
			throw new XCException("encode() : XC_ENCODE() returned." + ret);
		}
		byte[] result = new byte[ret];
		System.arraycopy(encMsg, 0, result, 0, ret);
		return result;
	}

	/**
	 * Encrypts as encodeE2E does, then wraps the result in an HTML fragment of two script blocks.
	 * The first assigns the ciphertext, as a hex string, to a variable s; the second writes a
	 * fixed escaped script through document.write. The return value is markup to place in a page,
	 * not ciphertext bytes.
	 */
	public String rawEncrypt(byte[] message) throws XCException
	{
		if ((message == null) || (message.length == 0))
		{
			throw new XCException("plain is null or empty.");
		}

		int msgLength = message.length;

		byte[] tmpByteArray = new byte[msgLength + 1024];
		int rtn = XC_v3_Native.encodeE2E(ctx, tmpByteArray, message, msgLength);

		if (rtn < 0)
		{
			throw new XCException("encode() : XC_ENCODE() returned." + rtn);
		}
		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);

		StringBuffer sb = new StringBuffer(10240);

		sb.append("<script type=\"text/javascript\">\n");
		sb.append("//<![CDATA[\n");
		sb.append("var s = '");

		// If the hex conversion throws, s is emitted as an empty string instead of the call
		// failing.
		String eMsg = "";
		try
		{
			eMsg = XCUtil.bintoHex(result);
		}
		catch (Exception e)
		{
			eMsg = "";
		}
		sb.append(eMsg);
		sb.append("';\n");
		sb.append("//]]>");
		sb.append("</script>\n");
		sb.append("<script type=\"text/javascript\">\n");
		sb.append("//<![CDATA[\n");
		sb.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
		sb.append("//]]>");
		sb.append("</script>\n");

		return sb.toString();
	}

	/**
	 * Base64-decodes the cipher text and delegates; isBase64 only affects how the plaintext is
	 * returned.
	 */
	public String decode(String msg, boolean isBase64) throws java.io.UnsupportedEncodingException, XCException
	{

		if (msg == null)
		{
			throw new XCException("cipher is null.");
		}

		return decode(Base64.decode(msg), isBase64);
	}

	/**
	 * Decrypts with this context into a buffer the size of the cipher text, so the plaintext
	 * returned can be no longer than the input. The plaintext is turned into a String with the
	 * static charset, which must be 0, 1 or 2 even when isBase64 is true. With isBase64 the raw
	 * plaintext bytes are returned Base64-encoded and the decoded String is dropped.
	 */
	public String decode(byte[] message, boolean isBase64) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("cipher is null.");
		}

		int rtn;
		byte[] msg = new byte[message.length];

		rtn = XC_v3_Native.decode(ctx, msg, message, message.length);
		if (rtn < 0)
		{
			throw new XCException("decode() : XC_DECODE() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);

		String str = "";
		if (charset == 0)
		{
			str = new String(ret);
		}
		else if (charset == 1)
		{
			str = new String(ret, "EUC_KR");
		}
		else if (charset == 2)
		{
			str = new String(ret, "UTF-8");
		}
		else
		{
			throw new XCException("not supported charater set");
		}


		if (isBase64)
		{
			return new String(Base64.encode(ret));
		}
		else
		{
			if (charset == 0)
			{
				return str;
			}
			else if (charset == 1)
			{
				return str;
			}
			else if (charset == 2)
			{
				return str;
			}
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Binary decode: same native call and buffer sizing, returning the plaintext bytes with no
	 * charset conversion.
	 */
	public byte[] decode(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("cipher is null.");
		}

		int rtn;
		byte[] msg = new byte[message.length];

		rtn = XC_v3_Native.decode(ctx, msg, message, message.length);

		if (rtn < 0)
		{
			throw new XCException("decode() : XC_DECODE() returned." + rtn);
		}

		byte[] result = new byte[rtn];
		System.arraycopy(msg, 0, result, 0, rtn);

		return result;
	}

	/**
	 * Builds an enveloped message for the holder of cert. No ctx is passed, so the result does not
	 * depend on this instance's context. The output buffer is the input length plus 1024, and a
	 * negative native result throws.
	 */
	public byte[] envenc(byte[] plain, byte[] cert) throws XCException
	{
		if ((plain == null) || (plain.length == 0))
		{
			throw new XCException("input data is null.");
		}
		if ((cert == null) || (cert.length == 0))
		{
			throw new XCException("input cert is null.");
		}

		int result;
		byte[] enveloped = new byte[plain.length + 1024];

		int inputLength = plain.length;
		int certLength = cert.length;

		result = XC_v3_Native.envenc(enveloped, plain, inputLength, cert, certLength);

		if (result < 0)
		{
			throw new XCException("envenc() : XC_ENVENC() returned." + result);
		}

		byte[] ret = new byte[result];

		System.arraycopy(enveloped, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Like envenc(byte[], byte[]) but forwards mode to envencEX. A null or empty input raises
	 * NullPointerException and a negative native result raises a plain Exception rather than
	 * XCException, so callers must catch Exception here.
	 */
	public byte[] envenc(byte[] plain, byte[] cert, int mode) throws NullPointerException, Exception
	{
		if ((plain == null) || (plain.length == 0))
		{
			throw new NullPointerException("input data is null.");
		}
		if ((cert == null) || (cert.length == 0))
		{
			throw new NullPointerException("input cert is null.");
		}

		int result;
		byte[] enveloped = new byte[plain.length + 1024];

		int inputLength = plain.length;

		int certLength = cert.length;

		result = XC_v3_Native.envencEX(enveloped, plain, inputLength, cert, certLength, mode);

		if (result < 0)
		{
			throw new Exception("envenc() : XC_ENVENC() returned." + result);
		}

		byte[] ret = new byte[result];

		System.arraycopy(enveloped, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Opens an enveloped message without the instance context. signcert and prvkey may be null,
	 * and each is then sent with length 0; pass is forwarded as given. The output buffer is the
	 * cipher length plus 1024.
	 */
	public byte[] envdec(byte[] cipher, byte[] signcert, byte[] prvkey, String pass) throws XCException
	{
		if ((cipher == null) || (cipher.length == 0))
		{
			throw new XCException("input data is null.");
		}

		int cipherLength = cipher.length;

		int signCertlength = 0, prvkeyLength = 0;
		if (signcert != null)
		{
			signCertlength = signcert.length;
		}
		if (prvkey != null)
		{
			prvkeyLength = prvkey.length;
		}

		byte[] envdeced = new byte[cipherLength + 1024];

		int envdecedLength = XC_v3_Native.envdec(envdeced, cipher, cipherLength, signcert, signCertlength, prvkey, prvkeyLength, pass);

		if (envdecedLength < 0)
		{
			throw new XCException("envdec() : XC_ENVDEC() returned." + envdecedLength);
		}

		byte[] ret = new byte[envdecedLength];

		System.arraycopy(envdeced, 0, ret, 0, envdecedLength);


		return ret;
	}

	/**
	 * Same argument handling and buffer sizing as envdec, but calls envdec2 with this instance's
	 * ctx.
	 */
	public byte[] envdec2(byte[] cipher, byte[] signcert, byte[] prvkey, String pass) throws XCException
	{
		if ((cipher == null) || (cipher.length == 0))
		{
			throw new XCException("input data is null.");
		}

		int cipherLength = cipher.length;

		int signCertlength = 0, prvkeyLength = 0;

		if (signcert != null)
		{
			signCertlength = signcert.length;
		}
		if (prvkey != null)
		{
			prvkeyLength = prvkey.length;
		}

		byte[] envdeced = new byte[cipherLength + 1024];

		int envdecedLength = XC_v3_Native.envdec2(ctx, envdeced, cipher, cipherLength, signcert, signCertlength, prvkey, prvkeyLength, pass);

		if (envdecedLength < 0)
		{
			throw new XCException("envdecode2() : XC_ENVDEC2() returned." + envdecedLength);
		}

		byte[] ret = new byte[envdecedLength];

		System.arraycopy(envdeced, 0, ret, 0, envdecedLength);


		return ret;
	}

	/**
	 * Same as envdec2, but calls the native envdec3.
	 */
	public byte[] envdec3(byte[] cipher, byte[] signcert, byte[] prvkey, String pass) throws XCException
	{
		if ((cipher == null) || (cipher.length == 0))
		{
			throw new XCException("input data is null.");
		}

		int cipherLength = cipher.length;

		int signCertlength = 0, prvkeyLength = 0;

		if (signcert != null)
		{
			signCertlength = signcert.length;
		}
		if (prvkey != null)
		{
			prvkeyLength = prvkey.length;
		}

		byte[] envdeced = new byte[cipherLength + 1024];

		int envdecedLength = XC_v3_Native.envdec3(ctx, envdeced, cipher, cipherLength, signcert, signCertlength, prvkey, prvkeyLength, pass);

		if (envdecedLength < 0)
		{
			throw new XCException("envdecode3() : XC_ENVDEC3() returned." + envdecedLength);
		}

		byte[] ret = new byte[envdecedLength];

		System.arraycopy(envdeced, 0, ret, 0, envdecedLength);


		return ret;
	}



	/**
	 * Variant that hands file paths for the decryption certificate and the private key to native
	 * instead of their bytes. Both paths must be non-null, while prvkeyPass is forwarded as given.
	 */
	public byte[] envdecE2E(byte[] cipher, String deccertPath, String prvkeyPath, String prvkeyPass) throws XCException
	{
		if ((cipher == null) || (cipher.length == 0))
		{
			throw new XCException("input data is null.");
		}

		if (deccertPath == null)
		{
			throw new XCException("cert path is null.");
		}

		if (prvkeyPath == null)
		{
			throw new XCException("key path is null.");
		}

		int cipherLength = cipher.length;

		byte[] envdeced = new byte[cipherLength + 1024];

		int envdecedLength = XC_v3_Native.envdecE2E(ctx, envdeced, cipher, cipherLength, deccertPath, prvkeyPath, prvkeyPass);

		if (envdecedLength < 0)
		{
			throw new XCException("envdecode3() : XC_ENVDEC3() returned." + envdecedLength);
		}

		byte[] ret = new byte[envdecedLength];

		System.arraycopy(envdeced, 0, ret, 0, envdecedLength);


		return ret;
	}
	/**
	 * For cipher input that lacks the outer wrapper: it prepends an outer header and the fixed
	 * pkcs7EnvelopedData bytes, adds an inner header before the cipher, then decrypts the whole
	 * buffer with the same native envdec that envdec uses. A null signcert or prvkey is sent with
	 * length 0.
	 */
	public byte[] envdec_addContentInfo(byte[] cipher, byte[] signcert, byte[] prvkey, String pass) throws XCException, FileNotFoundException, IOException
	{
		if ((cipher == null) || (cipher.length == 0))
		{
			throw new XCException("input data is null.");
		}

		int cipherLength = cipher.length;

		int signCertlength = 0, prvkeyLength = 0;

		if (signcert != null)
		{
			signCertlength = signcert.length;
		}
		if (prvkey != null)
		{
			prvkeyLength = prvkey.length;
		}

		byte[] envdeced = new byte[cipherLength + 1024];
		int idx = 0;
		// wrap the enveloped data in a PKCS#7 ContentInfo
		byte[] tmpCipherBuf = new byte[cipherLength + 4 + pkcs7EnvelopedData.length + 4];
		// Outer header: tag 0x30, then 0x82 announcing a two-byte length, high byte first. The
		// length covers the prefix bytes, the four-byte inner header and the cipher; for a
		// 1000-byte cipher it is 1000 + 4 + 11 = 1015, written as 3 and 247, and the buffer adds
		// the four outer header bytes for 1019 in all. Each length field has two bytes, so it
		// holds values up to 65535 only.
		tmpCipherBuf[idx++] = 0x30;
		tmpCipherBuf[idx++] = (byte) 0x82;
		tmpCipherBuf[idx++] = (byte) ((cipher.length + 4 + pkcs7EnvelopedData.length) / 256);
		tmpCipherBuf[idx++] = (byte) ((cipher.length + 4 + pkcs7EnvelopedData.length) % 256);
		System.arraycopy(pkcs7EnvelopedData, 0, tmpCipherBuf, idx, pkcs7EnvelopedData.length);
		idx += pkcs7EnvelopedData.length;
		// Inner header: tag 0xA0 with the same two-byte length form, this time the cipher length
		// alone, so 1000 is written as 3 and 232.
		tmpCipherBuf[idx++] = (byte) 0xA0;
		tmpCipherBuf[idx++] = (byte) 0x82;
		tmpCipherBuf[idx++] = (byte) (cipher.length / 256);
		tmpCipherBuf[idx++] = (byte) (cipher.length % 256);
		System.arraycopy(cipher, 0, tmpCipherBuf, idx, cipher.length);
		idx += cipher.length;
		XCUtil.saveFile("testEnv.txt", tmpCipherBuf);

		// The wrapped buffer, not the caller's cipher, is decrypted, and its full length is
		// passed.
		int envdecedLength = XC_v3_Native.envdec(envdeced, tmpCipherBuf, tmpCipherBuf.length, signcert, signCertlength, prvkey, prvkeyLength, pass);

		if (envdecedLength < 0)
		{
			throw new XCException("envdec() : XC_ENVDEC() returned." + envdecedLength);
		}

		byte[] ret = new byte[envdecedLength];

		System.arraycopy(envdeced, 0, ret, 0, envdecedLength);


		return ret;
	}

	/**
	 * Encrypts with this context through native encode3. The buffer is ((length + 1) * 4 / 3) +
	 * 150 with integer division, so 300 input bytes get 301 * 4 / 3 + 150 = 551 bytes, room for
	 * output about a third larger than the input.
	 */
	public byte[] encode3(byte[] message) throws XCException
	{
		if ((message == null) || (message.length == 0))
		{
			throw new XCException("plain is null or empty.");
		}

		int msgLen = message.length;

		byte[] tmpByteArray = new byte[((msgLen + 1) * 4 / 3) + 150];
		int rtn = XC_v3_Native.encode3(ctx, tmpByteArray, message, msgLen);
		if (rtn < 0)
		{
			throw new XCException("encode3() : XC_ENCODE3() returned." + rtn);
		}
		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);
		return result;

	}


	/**
	 * Converts the message with the static charset and signs the bytes; an unsupported charset
	 * throws before anything is signed.
	 */
	public String sign(String msg) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("message is null.");
		}

		if (charset == 0)
		{
			return sign(msg.getBytes());
		}
		else if (charset == 1)
		{
			return sign(msg.getBytes("EUC_KR"));
		}
		else if (charset == 2)
		{
			return sign(msg.getBytes("UTF-8"));
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Signs through the native sign call, which takes no context, certificate or key arguments
	 * here. The output buffer is the message length plus 2600 bytes and the result is returned as
	 * Base64. An empty array is not rejected.
	 */
	public String sign(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("message is null.");
		}

		int msglen = message.length;

		byte[] signed = new byte[msglen + 2600];
		int result = XC_v3_Native.sign(signed, message, msglen);

		if (result < 0)
		{
			throw new XCException("sign() : XC_SIGN() returned." + result);
		}


		byte[] ret = new byte[result];
		System.arraycopy(signed, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * Binary counterpart of sign(String), returning the raw signed bytes.
	 */
	public byte[] signBin(String msg) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("message is null.");
		}

		if (charset == 0)
		{
			return signBin(msg.getBytes());
		}
		else if (charset == 1)
		{
			return signBin(msg.getBytes("EUC_KR"));
		}
		else if (charset == 2)
		{
			return signBin(msg.getBytes("UTF-8"));
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Same native call and 2600-byte margin as sign(byte[]), without Base64.
	 */
	public byte[] signBin(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("message is null.");
		}

		int msglen = message.length;

		byte[] signed = new byte[msglen + 2600];
		int result = XC_v3_Native.sign(signed, message, msglen);

		if (result < 0)
		{
			throw new XCException("sign() : XC_SIGN() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(signed, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Signs with an explicit certificate and private key through signGen, with pass forwarded
	 * alongside them. The buffer is the message length plus the certificate length plus 1024; the
	 * raw result is returned.
	 */
	public byte[] signBin(byte[] msg, byte[] signCert, byte[] pkey, String pass) throws XCException
	{
		if (msg == null || signCert == null || pkey == null)
		{
			throw new XCException("message, cert or key is null.");
		}

		byte[] signed = new byte[msg.length + signCert.length + 1024];
		int result = XC_v3_Native.signGen(signed, msg, msg.length, signCert, signCert.length, pkey, pkey.length, pass);

		if (result < 0)
		{
			throw new XCException("sign() : XC_SIGNGEN() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(signed, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Same as the four-argument signBin but returns the signed bytes as Base64.
	 */
	public String sign(byte[] msg, byte[] signCert, byte[] pkey, String pass) throws XCException
	{
		if (msg == null || signCert == null || pkey == null)
		{
			throw new XCException("message, cert or key is null.");
		}

		byte[] signed = new byte[msg.length + signCert.length + 1024];
		int result = XC_v3_Native.signGen(signed, msg, msg.length, signCert, signCert.length, pkey, pkey.length, pass);

		if (result < 0)
		{
			throw new XCException("sign() : XC_SIGNGEN() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(signed, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * Base64-decodes the signed data, verifies it, and returns the result as Base64.
	 */
	public String verify(String message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		return verify(Base64.decode(message));
	}

	/**
	 * Verifies signed data through native verify into a buffer the size of the input and returns
	 * the bytes it yields, Base64-encoded. Every negative native result throws, so a normal return
	 * means native verify reported no error.
	 */
	public String verify(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		int msglen = message.length;

		byte[] encoded = new byte[msglen];
		int result = XC_v3_Native.verify(encoded, message, msglen);

		if (result < 0)
		{
			throw new XCException("verify() : XC_VERIFY() returned." + result);
		}

		byte[] ret = new byte[result];

		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(Base64.encode(ret));

	}

	/**
	 * Same shape as verify(String) but through the native check call.
	 */
	public String check(String message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		return check(Base64.decode(message));
	}

	/**
	 * Same as verify(byte[]) but calls native check; the output buffer again matches the input
	 * length.
	 */
	public String check(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		int msglen = message.length;

		byte[] encoded = new byte[msglen];
		int result = XC_v3_Native.check(encoded, message, msglen);

		if (result < 0)
		{
			throw new XCException("verify() : XC_VERIFY() returned." + result);
		}

		byte[] ret = new byte[result];

		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(Base64.encode(ret));

	}

	/**
	 * Base64-decodes and delegates to the byte[] overload, which returns raw bytes.
	 */
	public byte[] signVerify(String message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		return signVerify(Base64.decode(message));
	}

	/**
	 * Like verify(byte[]) but returns the extracted bytes raw instead of Base64.
	 */
	public byte[] signVerify(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		int msglen = message.length;

		byte[] encoded = new byte[msglen];
		int result = XC_v3_Native.verify(encoded, message, msglen);

		if (result < 0)
		{
			throw new XCException("signVerify() : XC_VERIFY() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Base64-decodes and delegates to the byte[] overload.
	 */
	public byte[] signCheck(String message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		return signCheck(Base64.decode(message));
	}

	/**
	 * Like check(byte[]) but returns the extracted bytes raw.
	 */
	public byte[] signCheck(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		int msglen = message.length;

		byte[] encoded = new byte[msglen];
		int result = XC_v3_Native.check(encoded, message, msglen);

		if (result < 0)
		{
			throw new XCException("signVerify() : XC_VERIFY() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Converts the message with the static charset and delegates; the sid is converted later with
	 * the same charset.
	 */
	public String signIdv(String message, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("msg is null.");
		}

		if (charset == 0)
		{
			return signIdv(message.getBytes(), sid);
		}
		else if (charset == 1)
		{
			return signIdv(message.getBytes("EUC_KR"), sid);
		}
		else if (charset == 2)
		{
			return signIdv(message.getBytes("UTF-8"), sid);
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Same as signIdv(String, String) with no session ID.
	 */
	public String signIdv(String msg) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("msg is null.");
		}

		if (charset == 0)
		{
			return signIdv(msg.getBytes(), null);
		}
		else if (charset == 1)
		{
			return signIdv(msg.getBytes("EUC_KR"), null);
		}
		else if (charset == 2)
		{
			return signIdv(msg.getBytes("UTF-8"), null);
		}

		throw new XCException("not supported charater set");
	}

	public String signIdv(byte[] message) throws java.io.UnsupportedEncodingException, XCException
	{
		return signIdv(message, null);
	}

	/**
	 * Signs msg with an optional session ID through native signIdv. A null sid is sent as an empty
	 * array of length 0 and skips the charset branches; otherwise the sid is encoded with the
	 * static charset, and charset 3 or 4 throws. The buffer is the message length plus 2600 and
	 * the result is Base64.
	 */
	public String signIdv(byte[] msg, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("msg is null.");
		}

		int msglen = msg.length;

		byte[] encoded = new byte[msglen + 2600];
		int result = 0;

		if (sid == null)
		{
			result = XC_v3_Native.signIdv(encoded, msg, msglen, new byte[0], 0);
		}
		else if (charset == 0)
		{
			result = XC_v3_Native.signIdv(encoded, msg, msglen, sid.getBytes(), sid.getBytes().length);
		}
		else if (charset == 1)
		{
			result = XC_v3_Native.signIdv(encoded, msg, msglen, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
		}
		else if (charset == 2)
		{
			result = XC_v3_Native.signIdv(encoded, msg, msglen, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		if (result < 0)
		{
			throw new XCException("signidv() : XC_SIGNIDV() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * mode must be 1. The check comes before the charset conversion, so a wrong mode throws even
	 * when the charset is unsupported. Delegates to the byte[] overload, which checks mode again.
	 */
	public String signIdv(String message, String sid, int mode) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("msg is null.");
		}

		if (mode != 1)
		{
			throw new XCException("Wrong mode.");
		}

		if (charset == 0)
		{
			return signIdv(message.getBytes(), sid, mode);
		}
		else if (charset == 1)
		{
			return signIdv(message.getBytes("EUC_KR"), sid, mode);
		}
		else if (charset == 2)
		{
			return signIdv(message.getBytes("UTF-8"), sid, mode);
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Same as the three-argument String form with no session ID.
	 */
	public String signIdv(String msg, int mode) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("msg is null.");
		}

		if (mode != 1)
		{
			throw new XCException("Wrong mode.");
		}

		if (charset == 0)
		{
			return signIdv(msg.getBytes(), null, mode);
		}
		else if (charset == 1)
		{
			return signIdv(msg.getBytes("EUC_KR"), null, mode);
		}
		else if (charset == 2)
		{
			return signIdv(msg.getBytes("UTF-8"), null, mode);
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Passes a null session ID to the mode-checking byte[] overload.
	 */
	public String signIdv(byte[] message, int mode) throws java.io.UnsupportedEncodingException, XCException
	{
		return signIdv(message, null, mode);
	}

	/**
	 * Same as signIdv(byte[], String) but calls signIdvEx and accepts only mode 1.
	 */
	public String signIdv(byte[] msg, String sid, int mode) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("msg is null.");
		}

		if (mode != 1)
		{
			throw new XCException("Wrong mode.");
		}

		int msglen = msg.length;

		byte[] encoded = new byte[msglen + 2600];
		int result = 0;

		if (sid == null)
		{
			result = XC_v3_Native.signIdvEx(encoded, msg, msglen, new byte[0], 0);
		}
		else if (charset == 0)
		{
			result = XC_v3_Native.signIdvEx(encoded, msg, msglen, sid.getBytes(), sid.getBytes().length);
		}
		else if (charset == 1)
		{
			result = XC_v3_Native.signIdvEx(encoded, msg, msglen, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
		}
		else if (charset == 2)
		{
			result = XC_v3_Native.signIdvEx(encoded, msg, msglen, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		if (result < 0)
		{
			throw new XCException("signidv() : XC_SIGNIDV() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * Base64-decodes and delegates.
	 */
	public String signIdvVerify(String message, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		return signIdvVerify(Base64.decode(message), sid);
	}

	/**
	 * Verifies a signIdv result against an optional session ID, with the sid encoded like in
	 * signIdv. Unlike the other verify methods, a negative result throws with the text from
	 * errorMsg, which is decoded with the static charset. The output buffer is the input length
	 * and the result is Base64.
	 */
	public String signIdvVerify(byte[] message, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		int result = 0;
		int msglen = message.length;

		byte[] encoded = new byte[msglen];
		if (sid != null)
		{
			if (charset == 0)
			{
				result = XC_v3_Native.signIdvVerify(encoded, message, msglen, sid.getBytes(), sid.getBytes().length);
			}
			else if (charset == 1)
			{
				result = XC_v3_Native.signIdvVerify(encoded, message, msglen, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
			}
			else if (charset == 2)
			{
				result = XC_v3_Native.signIdvVerify(encoded, message, msglen, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
			}
			else
			{
				throw new XCException("not supported charater set");
			}
		}
		else
		{
			result = XC_v3_Native.signIdvVerify(encoded, message, msglen, new byte[0], 0);
		}

		if (result < 0)
		{
			throw new XCException(errorMsg(result));
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * mode 1 only, checked before decoding; delegates to the byte[] overload.
	 */
	public String signIdvVerify(String message, String sid, int mode) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		if (mode != 1)
		{
			throw new XCException("Wrong mode.");
		}

		return signIdvVerify(Base64.decode(message), sid, mode);
	}

	/**
	 * Same as signIdvVerify(byte[], String) but calls signIdvVerifyEx and accepts only mode 1.
	 */
	public String signIdvVerify(byte[] message, String sid, int mode) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		if (mode != 1)
		{
			throw new XCException("Wrong mode.");
		}

		int result = 0;
		int msglen = message.length;

		byte[] encoded = new byte[msglen];
		if (sid != null)
		{
			if (charset == 0)
			{
				result = XC_v3_Native.signIdvVerifyEx(encoded, message, msglen, sid.getBytes(), sid.getBytes().length);
			}
			else if (charset == 1)
			{
				result = XC_v3_Native.signIdvVerifyEx(encoded, message, msglen, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
			}
			else if (charset == 2)
			{
				result = XC_v3_Native.signIdvVerifyEx(encoded, message, msglen, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
			}
			else
			{
				throw new XCException("not supported charater set");
			}
		}
		else
		{
			result = XC_v3_Native.signIdvVerifyEx(encoded, message, msglen, new byte[0], 0);
		}

		if (result < 0)
		{
			throw new XCException(errorMsg(result));
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * Has native setIdv fill a 3072-byte buffer from the optional session ID and returns the bytes
	 * as Base64. A null sid is sent as empty; otherwise it is encoded with the static charset.
	 */
	public String setIdv(String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		int result = 0;
		byte[] vid = new byte[3072];

		if (sid == null)
		{
			result = XC_v3_Native.setIdv(vid, new byte[0], 0);
		}
		else if (charset == 0)
		{
			result = XC_v3_Native.setIdv(vid, sid.getBytes(), sid.getBytes().length);
		}
		else if (charset == 1)
		{
			result = XC_v3_Native.setIdv(vid, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
		}
		else if (charset == 2)
		{
			result = XC_v3_Native.setIdv(vid, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		if (result < 0)
		{
			throw new XCException("setIdv() : XC_SETIDV() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(vid, 0, ret, 0, result);

		return new String(Base64.encode(ret));
	}

	/**
	 * Calls setIdv with a null session ID, so native receives an empty array of length 0.
	 */
	public String setIdv() throws java.io.UnsupportedEncodingException, XCException
	{
		return setIdv(null);
	}

	/**
	 * Base64-decodes and delegates.
	 */
	public int idvVerify(String message, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("msg is null.");
		}

		return idvVerify(Base64.decode(message), sid);
	}

	/**
	 * Returns the native result directly and does not throw on negative values, so the caller must
	 * check the sign. The sid is optional and encoded as in setIdv.
	 */
	public int idvVerify(byte[] message, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("msg is null.");
		}

		int result = 0;

		if (sid != null)
		{
			if (charset == 0)
			{
				result = XC_v3_Native.idvVerify(message, message.length, sid.getBytes(), sid.getBytes().length);
			}
			else if (charset == 1)
			{
				result = XC_v3_Native.idvVerify(message, message.length, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
			}
			else if (charset == 2)
			{
				result = XC_v3_Native.idvVerify(message, message.length, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
			}
			else
			{
				throw new XCException("not supported charater set");
			}
		}
		else
		{
			result = XC_v3_Native.idvVerify(message, message.length, new byte[0], 0);
		}

		return result;
	}

	/**
	 * Checks msg against vid and sid through native vidVerify and returns its result without a
	 * sign check. sid must be non-null, since every native branch calls sid.getBytes.
	 */
	public int verifyVid(byte[] msg, byte[] vid, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("R is null.");
		}

		if (vid == null)
		{
			throw new XCException("vid is null.");
		}

		int result = 0;

		if (charset == 0)
		{
			result = XC_v3_Native.vidVerify(msg, msg.length, vid, vid.length, sid.getBytes(), sid.getBytes().length);
		}
		else if (charset == 1)
		{
			result = XC_v3_Native.vidVerify(msg, msg.length, vid, vid.length, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
		}
		else if (charset == 2)
		{
			result = XC_v3_Native.vidVerify(msg, msg.length, vid, vid.length, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
		}
		else
		{
			throw new XCException("not supported charater set");
		}


		return result;
	}

	/**
	 * Base64-decodes and delegates.
	 */
	public byte[] signGetCert(String message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		return signGetCert(Base64.decode(message));
	}

	/**
	 * Copies out what native signGetCert writes, using a buffer the size of the signed input, and
	 * returns the raw bytes.
	 */
	public byte[] signGetCert(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("signed is null.");
		}

		int msglen = message.length;

		byte[] encoded = new byte[msglen];

		int result = XC_v3_Native.signGetCert(encoded, message, msglen);

		if (result < 0)
		{
			throw new XCException("signGetCert() : XC_SIGNGETCERT() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return ret;
	}

	/**
	 * Forwards param together with its String.length(), which counts chars rather than encoded
	 * bytes; a null or empty param sends length 0.
	 */
	public void error(String param)
	{
		int len = 0;

		if (param == null || param.length() == 0)
		{
			len = 0;
		}
		else
		{
			len = param.length();
		}

		XC_v3_Native.error(param, len);
	}

	/**
	 * Fetches the native message bytes for an error number and decodes them with the static
	 * charset; charset 3 or 4 throws instead of returning text.
	 */
	public String errorMsg(int errno) throws java.io.UnsupportedEncodingException, XCException
	{
		byte[] byte_msg = XC_v3_Native.errorMsg(errno);

		if (charset == 0)
		{
			return new String(byte_msg);
		}
		else if (charset == 1)
		{
			return new String(byte_msg, "EUC_KR");
		}
		else if (charset == 2)
		{
			return new String(byte_msg, "UTF-8");
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Dumps the first len bytes through native. Null data or len 0 returns silently; a len larger
	 * than the array prints a notice and returns without calling native.
	 */
	public void binout(byte[] msg, int len)
	{
		if ((msg == null) || (len == 0))
		{
			return;
		}
		else if (msg.length < len)
		{
			System.out.println("len is greater than length of data.");
			return;
		}

		XC_v3_Native.binout(msg, len);

	}

	/**
	 * Same guards as binout(byte[], int), with a title forwarded to native.
	 */
	public void binout(String title, byte[] msg, int len)
	{
		if ((msg == null) || (len == 0))
		{
			return;
		}
		else if (msg.length < len)
		{
			System.out.println("len is greater than length of data.");
			return;
		}

		XC_v3_Native.binoutTitle(title, msg, len);
	}

	/**
	 * Same guards as binout, forwarded to native fbinOut with the title.
	 */
	public void fbinOut(String title, byte[] msg, int len)
	{
		if ((msg == null) || (len == 0))
		{
			return;
		}
		else if (msg.length < len)
		{
			System.out.println("len is greater than length of data.");
			return;
		}

		XC_v3_Native.fbinOut(title, msg, len);

	}

	public void tracein(String functionName)
	{
		XC_v3_Native.tracein(functionName);
	}

	public void traceout()
	{
		XC_v3_Native.traceout();
	}

	/**
	 * Base64-decodes the certificate and delegates.
	 */
	public String getCertInfo(String b64cert, int certType, int confirm, String charset) throws java.io.UnsupportedEncodingException, XCException
	{
		if (b64cert == null)
		{
			throw new XCException("input is null.");
		}

		return getCertInfo(Base64.decode(b64cert), certType, confirm, charset);
	}

	/**
	 * Fills a 1024-byte buffer through native getCertInfo. The charset parameter hides the static
	 * field of the same name, so the text is decoded with the given charset name, or with the
	 * platform default when it is null or empty; setCharset has no effect here. cert must be
	 * non-null, since its length is read for the call.
	 */
	public String getCertInfo(byte[] cert, int certType, int confirm, String charset) throws java.io.UnsupportedEncodingException, XCException
	{
		int result;
		byte[] certinfo = new byte[1024];
		result = XC_v3_Native.getCertInfo(certinfo, cert, cert.length, certType, confirm);
		if (result < 0)
		{
			throw new XCException("getCertInfo() : XC_GET_CERTINFO() returned." + result);
		}
		byte[] ret = new byte[result];
		System.arraycopy(certinfo, 0, ret, 0, result);

		if (charset == null || charset.equals(""))
		{
			return new String(ret);
		}
		else
		{
			return new String(ret, charset);
		}
	}

	/**
	 * Maps one of four fixed names to the numeric code handed to native, for example
	 * SCP3_AMODE_AES to 210. A null or unknown name returns false with no native call; true only
	 * means the code was handed over, as the native call returns nothing to check.
	 */
	public boolean setCipherAlg(String alg)
	{
		int setAlg = 0;

		if (alg == null)
		{return false;}
		else if (alg.equals("SCP3_AMODE_SEEDP5"))
		{setAlg = 208;}
		else if (alg.equals("SCP3_AMODE_NEAT"))
		{setAlg = 209;}
		else if (alg.equals("SCP3_AMODE_AES"))
		{setAlg = 210;}
		else if (alg.equals("SCP3_AMODE_RC4_128"))
		{setAlg = 223;}
		else
		{return false;}

		XC_v3_Native.setCipherAlg(setAlg);

		return true;
	}

	/**
	 * Same scheme for three MAC names; for example SCP3_MMODE_NULL maps to 255, and a null or
	 * unknown name returns false without calling native.
	 */
	public boolean setMacAlg(String alg)
	{
		int setAlg = 0;

		if (alg == null)
		{return false;}
		else if (alg.equals("SCP3_MMODE_HMACSHA1"))
		{setAlg = 240;}
		else if (alg.equals("SCP3_MMODE_SEEDCBCMAC"))
		{setAlg = 241;}
		else if (alg.equals("SCP3_MMODE_NULL"))
		{setAlg = 255;}
		else
		{return false;}

		XC_v3_Native.setMacAlg(setAlg);

		return true;
	}

	/**
	 * Passes this instance's ctx with proto; xcVersion below forwards proto without a context.
	 */
	public void xcStatus(String proto)
	{
		XC_v3_Native.xcStatus(ctx, proto);
	}

	public void xcVersion(String proto)
	{
		XC_v3_Native.xcVersion(proto);
	}

	/**
	 * Forwards to a native switch with no arguments; this object keeps no record of the setting,
	 * and the same holds for the other on/off pairs below.
	 */
	public void signBriefOff()
	{
		XC_v3_Native.signBriefOff();
	}

	public void signBriefOn()
	{
		XC_v3_Native.signBriefOn();
	}

	public void seqCheckOn()
	{
		XC_v3_Native.seqCheckOn();
	}

	public void seqCheckOff()
	{
		XC_v3_Native.seqCheckOff();
	}

	public void msgLong()
	{
		XC_v3_Native.msgLong();
	}

	public void msgShort()
	{
		XC_v3_Native.msgShort();
	}

	public void smanOn()
	{
		XC_v3_Native.smanOn();
	}

	public void smanOff()
	{
		XC_v3_Native.smanOff();
	}

	/**
	 * Prints the native mode to standard output before returning it.
	 */
	public int getMode()
	{
		int mode = XC_v3_Native.getMode();
		System.out.println(mode);
		return mode;
	}
	/**
	 * Only 0 and 1 reach native; any other value throws.
	 */
	public void jv2PadMode(int mode) throws XCException
	{
		if ((mode != 0) && (mode != 1))
		{
			throw new XCException("mode is neither 0[SCP2] nor 1[pkcs5].");
		}

		XC_v3_Native.jv2PadMode(mode);
	}

	/**
	 * A null cn throws; a negative native result throws with the code in the message, and any
	 * other result is returned. The delCa, delCn and OID methods below follow the same scheme.
	 */
	public int addCn(byte[] cn) throws XCException
	{
		if (cn == null)
		{
			throw new XCException("cn is null.");
		}

		int result = XC_v3_Native.addCn(cn);

		if (result < 0)
		{
			throw new XCException("addCn() : XC_ADDCN() returned." + result);
		}

		return result;
	}

	public int delCa(byte[] cn) throws XCException
	{
		if (cn == null)
		{
			throw new XCException("cn is null.");
		}

		int result = XC_v3_Native.delCa(cn);

		if (result < 0)
		{
			throw new XCException("delCa() : XC_DELCA() returned." + result);
		}

		return result;
	}

	public int delCn(byte[] cn) throws XCException
	{
		if (cn == null)
		{
			throw new XCException("cn is null.");
		}

		int result = XC_v3_Native.delCn(cn);

		if (result < 0)
		{
			throw new XCException("delCn() : XC_DELCN() returned." + result);
		}

		return result;
	}

	/**
	 * No input check here; only the sign of the native result is checked.
	 */
	public int addCnConst(int constVal) throws XCException
	{
		int result = XC_v3_Native.addCnConst(constVal);

		if (result < 0)
		{
			throw new XCException("addCnConst() : XC_ADDCN_CONST() returned." + result);
		}

		return result;
	}

	public int delCnConst(int constVal) throws XCException
	{
		int result = XC_v3_Native.delCnConst(constVal);

		if (result < 0)
		{
			throw new XCException("delCnConst() : XC_DELCN_CONST() returned." + result);
		}

		return result;
	}

	/**
	 * Both cn and oid must be non-null before the native call.
	 */
	public int addOid(byte[] cn, byte[] oid) throws XCException
	{
		if ((cn == null) || (oid == null))
		{
			throw new XCException("cn or oid is null.");
		}

		int result = XC_v3_Native.addOid(cn, oid);

		if (result < 0)
		{
			throw new XCException("addOid() : XC_ADDOID() returned." + result);
		}

		return result;
	}

	public int delOid(byte[] cn, byte[] oid) throws XCException
	{
		if ((cn == null) || (oid == null))
		{
			throw new XCException("cn or oid is null.");
		}

		int result = XC_v3_Native.delOid(cn, oid);

		if (result < 0)
		{
			throw new XCException("delOid() : XC_DELOID() returned." + result);
		}

		return result;
	}

	/**
	 * Only oid is null-checked; constVal is forwarded as given.
	 */
	public int addOidConst(int constVal, byte[] oid) throws XCException
	{
		if (oid == null)
		{
			throw new XCException("oid is null.");
		}

		int result = XC_v3_Native.addOidConst(constVal, oid);

		if (result < 0)
		{
			throw new XCException("addOidConst() : XC_ADDOID_CONST () returned." + result);
		}

		return result;
	}

	public int delOidConst(int constVal, byte[] oid) throws XCException
	{
		if (oid == null)
		{
			throw new XCException("oid is null.");
		}

		int result = XC_v3_Native.delOidConst(constVal, oid);

		if (result < 0)
		{
			throw new XCException("delOidConst() : XC_DELOID_CONST() returned." + result);
		}

		return result;
	}

	/**
	 * Same buffer sizing as encode3, ((length + 1) * 4 / 3) + 150, with callmode forwarded to
	 * native encodeText; returns raw bytes.
	 */
	public byte[] encodeText(byte[] message, int callmode) throws XCException
	{
		if ((message == null) || (message.length == 0))
		{
			throw new XCException("plain is null or empty.");
		}

		int msgLen = message.length;

		byte[] tmpByteArray = new byte[((msgLen + 1) * 4 / 3) + 150];
		int rtn = XC_v3_Native.encodeText(ctx, tmpByteArray, message, msgLen, callmode);
		if (rtn < 0)
		{
			throw new XCException("encodeText() : XC_ENCODE_TEXT() returned." + rtn);
		}
		byte[] result = new byte[rtn];
		System.arraycopy(tmpByteArray, 0, result, 0, rtn);
		return result;

	}

	/**
	 * Decrypts into a buffer the size of the input and builds the String with the platform default
	 * charset, not the static charset.
	 */
	public String decodeText(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("cipher is null.");
		}

		int rtn;
		byte[] msg = new byte[message.length];
		rtn = XC_v3_Native.decodeText(ctx, msg, message, message.length);
		if (rtn < 0)
		{
			throw new XCException("decodeText() :  XC_DECODE_TEXT() returned." + rtn);
		}

		byte[] ret = new byte[rtn];
		System.arraycopy(msg, 0, ret, 0, rtn);

		return new String(ret);

	}

	/**
	 * The buffer is (length + 2600) * 4 / 3, the 2600-byte margin of sign scaled up by a third, so
	 * 100 input bytes give 3600. The result bytes become a String in the platform default charset.
	 */
	public String signText(byte[] message) throws XCException
	{
		if (message == null)
		{
			throw new XCException("message is null.");
		}

		int msglen = message.length;

		byte[] encoded = new byte[((msglen + 2600) * 4) / 3];
		int result = XC_v3_Native.signText(encoded, message, msglen);

		if (result < 0)
		{
			throw new XCException("signText() : XC_SIGN_TEXT() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(ret);
	}

	/**
	 * Text form of the four-argument signBin, with the buffer sized as in signText. The result is
	 * decoded with the static charset, which must be 0, 1 or 2; that check runs only after the
	 * native call, so an unsupported charset throws after signing.
	 */
	public String signGenText(byte[] msg, byte[] signCert, byte[] pkey, String pass) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null || signCert == null || pkey == null)
		{
			throw new XCException("message, cert or key is null.");
		}

		byte[] encoded = new byte[((msg.length + 2600) * 4) / 3];
		int result = XC_v3_Native.signGenText(encoded, msg, msg.length, signCert, signCert.length, pkey, pkey.length, pass);

		if (result < 0)
		{
			throw new XCException("signGenText() : XC_SIGNGEN_TEXT() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		if (charset == 0)
		{
			return new String(ret);
		}
		else if (charset == 1)
		{
			return new String(ret, "EUC_KR");
		}
		else if (charset == 2)
		{
			return new String(ret, "UTF-8");
		}

		throw new XCException("not supported charater set");
	}

	/**
	 * Returns the native result without a sign check; a null sid is sent as empty, otherwise it is
	 * encoded with the static charset.
	 */
	public int verifyVidText(byte[] message, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (message == null)
		{
			throw new XCException("msg is null.");
		}

		int result = 0;

		if (sid != null)
		{
			if (charset == 0)
			{
				result = XC_v3_Native.verifyVidText(message, sid.getBytes(), sid.getBytes().length);
			}
			else if (charset == 1)
			{
				result = XC_v3_Native.verifyVidText(message, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
			}
			else if (charset == 2)
			{
				result = XC_v3_Native.verifyVidText(message, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
			}
			else
			{
				throw new XCException("not supported charater set");
			}
		}
		else
		{
			result = XC_v3_Native.verifyVidText(message, new byte[0], 0);
		}

		return result;
	}

	/**
	 * Text form of signIdv: same sid handling, buffer sized as in signText, and the result
	 * returned as a platform-default String.
	 */
	public String signIdvText(byte[] msg, String sid) throws java.io.UnsupportedEncodingException, XCException
	{
		if (msg == null)
		{
			throw new XCException("msg is null.");
		}

		int msglen = msg.length;

		byte[] encoded = new byte[((msglen + 2600) * 4) / 3];
		int result = 0;

		if (sid == null)
		{
			result = XC_v3_Native.signIdvText(encoded, msg, msglen, new byte[0], 0);
		}
		else if (charset == 0)
		{
			result = XC_v3_Native.signIdvText(encoded, msg, msglen, sid.getBytes(), sid.getBytes().length);
		}
		else if (charset == 1)
		{
			result = XC_v3_Native.signIdvText(encoded, msg, msglen, sid.getBytes("EUC_KR"), sid.getBytes("EUC_KR").length);
		}
		else if (charset == 2)
		{
			result = XC_v3_Native.signIdvText(encoded, msg, msglen, sid.getBytes("UTF-8"), sid.getBytes("UTF-8").length);
		}
		else
		{
			throw new XCException("not supported charater set");
		}

		if (result < 0)
		{
			throw new XCException("signIdvText() : XC_SIGNIDV_TEXT() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(encoded, 0, ret, 0, result);

		return new String(ret);
	}


	/**
	 * Reads this context's session ID into a 128-byte buffer and returns the reported number of
	 * bytes; a negative result throws.
	 */
	public byte[] getSid() throws XCException
	{
		int result = 0;
		byte[] sessionID = new byte[128];

		result = XC_v3_Native.getSessionid(ctx, sessionID);
		if (result < 0)
		{
			throw new XCException("getSid() : XC_GETSID() returned." + result);
		}

		byte[] ret = new byte[result];
		System.arraycopy(sessionID, 0, ret, 0, result);
		return ret;

	}

	/**
	 * Sets this context's session ID. A null or empty array throws before the native call, and the
	 * non-negative native result is returned.
	 */
	public int setSid(byte[] sessionID) throws XCException
	{
		if ((sessionID == null) || (sessionID.length == 0))
		{
			throw new XCException("sid is null or empty.");
		}


		int inputLength = sessionID.length;

		int result = XC_v3_Native.setSessionid(ctx, sessionID, inputLength);
		if (result < 0)
		{
			throw new XCException("setSid() : XC_SETSID() returned." + result);
		}
		return result;
	}

	public void setCharset(int chset) throws XCException
	{
		if ((chset < 0) || (chset > 4))
		{
			throw new XCException("not supported charater set number");
		}
		else
		{
			charset = chset;
		}
	}

	/**
	 * Builds PEM text in Java: a BEGIN line, the input in 48-byte chunks each Base64-encoded on
	 * its own line, then an END line. For 100 bytes the loop encodes offsets 0 and 48 and leaves i
	 * at 2, and the 4-byte remainder starts at offset 96. Empty input gives just the two header
	 * lines.
	 */
	public static String encodePem(byte[] inputText, String pemHeader) throws XCException
	{
		if (inputText == null)
		{
			throw new XCException("input is null.");
		}

		if (pemHeader == null)
		{
			throw new XCException("pemheader is null.");
		}

		String retData;
		byte[] readData = new byte[48];
		String header1 = "-----BEGIN " + pemHeader;
		retData = header1 + "-----\n";
		int i = 0;

		for (i = 0; i < inputText.length / 48; i++)
		{
			System.arraycopy(inputText, i * 48, readData, 0, 48);
			retData += new String(Base64.encode(readData));
			retData += "\n";
		}

		if ((inputText.length % 48) > 0)
		{
			// The remainder needs its own array of exact size; encoding the 48-byte buffer would
			// include stale bytes left from the previous chunk.
			readData = new byte[inputText.length % 48];
			System.arraycopy(inputText, i * 48, readData, 0, inputText.length % 48);
			retData += new String(Base64.encode(readData));
			retData += "\n";
		}
		String header2 = "-----END " + pemHeader;
		retData += header2 + "-----\n";
		return retData;
	}

	/**
	 * Reads the whole file into an array sized from File.length cast to int, closing the stream in
	 * finally, then encodes it with encodePem.
	 */
	public static String encodePemFile(String fileName, String pemHeader) throws FileNotFoundException, IOException, XCException
	{
		if (fileName == null)
		{
			throw new XCException("file name is null.");
		}

		if (pemHeader == null)
		{
			throw new XCException("pemheader is null.");
		}

		File f1 = new File(fileName);
		int fileSize = (int) f1.length();
		byte[] fileText = new byte[fileSize];
		FileInputStream fs = new FileInputStream(fileName);
		try
		{
			fs.read(fileText);
		}
		finally
		{
			fs.close();
		}
		return encodePem(fileText, pemHeader);
	}

	/**
	 * Splits on CR and LF, which drops blank lines, skips the first line, and joins every later
	 * line except the last before Base64-decoding. With a header, three body lines and a footer
	 * there are five tokens; after the first is skipped four remain and the loop takes three.
	 * Input with no lines makes nextToken throw NoSuchElementException.
	 */
	public static byte[] decodePem(String cert) throws Exception, XCException
	{
		if (cert == null)
		{
			throw new XCException("input is null.");
		}

		String buf = "";
		StringTokenizer strTk = new StringTokenizer(cert, "\r\n");
		// skip the header line and leave out the footer line
		strTk.nextToken();
		while (strTk.countTokens() > 1)
		{
			buf += strTk.nextToken();
		}

		return Base64.decode(buf);
	}

	/**
	 * Decodes before opening the output, so a decoding failure leaves the file neither created nor
	 * truncated; the stream is closed in finally.
	 */
	public static void decodePemFile(String fileName, String cert) throws FileNotFoundException, IOException, Exception, XCException
	{
		if (fileName == null)
		{
			throw new XCException("file name is null.");
		}

		if (cert == null)
		{
			throw new XCException("input cert is null.");
		}

		byte[] content = decodePem(cert);
		FileOutputStream fs = new FileOutputStream(fileName);
		try
		{
			fs.write(content);
		}
		finally
		{
			fs.close();
		}
	}

	/**
	 * A null cert or a tcc of 0 throws before the native call, and flag is forwarded as given. A
	 * negative result throws; otherwise it is returned.
	 */
	public static int validateChain(byte[] cert, int tcc, int flag) throws XCException
	{
		if (cert == null || tcc == 0)
		{
			throw new XCException("file name is null or empty.");
		}

		int result = XC_v3_Native.validateChain(cert, tcc, flag);

		if (result < 0)
		{
			throw new XCException("validateChain() : XC_CHAINCERT_VALIDATE() returned." + result);
		}

		return result;
	}


}
