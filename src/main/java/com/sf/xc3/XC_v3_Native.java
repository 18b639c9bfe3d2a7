/*
 * Declares the library's native calls as static methods, with no Java state of their own; the
 * class loads the native library once, when it is first initialized. The session calls take a long
 * handle from createCtx that stays valid until removeCtx, while signing, envelope, trust-list and
 * diagnostic calls take no handle and so cannot be tied to one session. Byte results are written
 * into a caller-supplied out array, and each input array comes with an explicit length argument.
 */
package com.sf.xc3;

/**
 * The JNI binding to the native security library "xc3". An int method that fails returns a negative
 * error code, whose text errorMsg gives.
 */
public class XC_v3_Native
{
	/**
	 * Runs once per class loader, before any native method can be bound; if it fails, the class
	 * cannot be initialized and every later use of it throws.
	 */
	static
	{
		// The name is mapped to the platform's file name (libxc3.so, xc3.dll) and searched on
		// java.library.path, which is why the tests pass that property on to child JVMs.
		System.loadLibrary("xc3");
	}

	// global state and init
	public static native int init(String pass, String conf, int mode);
	public static native int getMode();

	// session contexts and key exchange
	public static native long createCtx();
	/**
	 * The handle is a plain long that the garbage collector does not track, so a context that is
	 * never passed here is never released by Java; pass each handle once only.
	 */
	public static native void removeCtx(long ctx);
	public static native int keyInit(long ctx, byte[] out);
	/**
	 * Same as keyInit but with an explicit mode.
	 */
	public static native int keyInitMode(long ctx, byte[] out, int mode);
	/**
	 * msg and len carry the peer's key message, and sid and sidlen the session id bound to the
	 * key; lengths are given apart from the arrays' own lengths.
	 */
	public static native int keyFinal(long ctx, byte[] out, byte[] msg, int len, byte[] sid, int sidlen);

	// session encryption
	public static native int encode(long ctx, byte[] out, byte[] msg, int len);
	/**
	 * Like encode, but also binds the message to the session id given in sid.
	 */
	public static native int encodeID(long ctx, byte[] out, byte[] msg, int len, byte[] sid, int sidlen);
	public static native int encodeE2E(long ctx, byte[] out, byte[] msg, int len);
	public static native int encode3(long ctx, byte[] out, byte[] msg, int len);
	/**
	 * callmode picks the text form of the output.
	 */
	public static native int encodeText(long ctx, byte[] out, byte[] msg, int len, int callmode);
	public static native int decode(long ctx, byte[] out, byte[] msg, int len);
	public static native int decodeText(long ctx, byte[] out, byte[] msg, int len);
	/**
	 * Writes the context's session id into out.
	 */
	public static native int getSessionid(long ctx, byte[] out);
	public static native int setSessionid(long ctx, byte[] sid, int len);
	/**
	 * These switches take no context, so each one changes the setting for every session in the
	 * process.
	 */
	public static native void setCipherAlg(int alg);
	public static native void setMacAlg(int alg);
	public static native void jv2PadMode(int mode);
	public static native void seqCheckOn();
	public static native void seqCheckOff();
	public static native void smanOn();
	public static native void smanOff();

	// signatures
	public static native int sign(byte[] out, byte[] msg, int len);
	/**
	 * Unlike sign, takes the certificate, private key and key password explicitly.
	 */
	public static native int signGen(byte[] out, byte[] msg, int len, byte[] cert, int certlen, byte[] key, int keylen, String pass);
	public static native int signText(byte[] out, byte[] msg, int len);
	public static native int signGenText(byte[] out, byte[] msg, int len, byte[] cert, int certlen, byte[] key, int keylen, String pass);
	/**
	 * verify and check both read a signed blob of len bytes and write the content into out.
	 */
	public static native int verify(byte[] out, byte[] signed, int len);
	public static native int check(byte[] out, byte[] signed, int len);
	/**
	 * Writes the signer's certificate carried inside the signed data.
	 */
	public static native int signGetCert(byte[] out, byte[] signed, int len);
	/**
	 * Brief mode is a global switch and stays on until signBriefOff.
	 */
	public static native void signBriefOn();
	public static native void signBriefOff();

	// envelopes
	public static native int envenc(byte[] out, byte[] plain, int len, byte[] cert, int certlen);
	/**
	 * Like envenc, with an extra mode that selects the envelope form.
	 */
	public static native int envencEX(byte[] out, byte[] plain, int len, byte[] cert, int certlen, int mode);
	public static native int envdec(byte[] out, byte[] cipher, int len, byte[] cert, int certlen, byte[] key, int keylen, String pass);
	/**
	 * envdec2, envdec3 and envdecE2E also take a session context, unlike envdec.
	 */
	public static native int envdec2(long ctx, byte[] out, byte[] cipher, int len, byte[] cert, int certlen, byte[] key, int keylen, String pass);
	public static native int envdec3(long ctx, byte[] out, byte[] cipher, int len, byte[] cert, int certlen, byte[] key, int keylen, String pass);
	/**
	 * Takes file paths and the key password as Strings instead of byte arrays.
	 */
	public static native int envdecE2E(long ctx, byte[] out, byte[] cipher, int len, String certPath, String keyPath, String keyPass);

	// certificates and trust lists
	public static native int getCertInfo(byte[] out, byte[] cert, int len, int type, int confirm);
	/**
	 * tcc is how many certificates cert holds, and flag selects how cert is encoded.
	 */
	public static native int validateChain(byte[] cert, int tcc, int flag);
	public static native int addCn(byte[] cn);
	public static native int delCn(byte[] cn);
	public static native int delCa(byte[] cn);
	/**
	 * The Const variants name a list entry by number instead of by name bytes.
	 */
	public static native int addCnConst(int n);
	public static native int delCnConst(int n);
	public static native int addOid(byte[] cn, byte[] oid);
	public static native int delOid(byte[] cn, byte[] oid);
	public static native int addOidConst(int n, byte[] oid);
	public static native int delOidConst(int n, byte[] oid);

	// identity verification
	public static native int setIdv(byte[] out, byte[] sid, int sidlen);
	public static native int idvVerify(byte[] msg, int len, byte[] sid, int sidlen);
	/**
	 * Checks the two pieces of an identity token, r and vid, against sid.
	 */
	public static native int vidVerify(byte[] r, int rlen, byte[] vid, int vidlen, byte[] sid, int sidlen);
	public static native int signIdv(byte[] out, byte[] msg, int len, byte[] sid, int sidlen);
	public static native int signIdvEx(byte[] out, byte[] msg, int len, byte[] sid, int sidlen);
	public static native int signIdvVerify(byte[] out, byte[] signed, int len, byte[] sid, int sidlen);
	public static native int signIdvVerifyEx(byte[] out, byte[] signed, int len, byte[] sid, int sidlen);
	public static native int signIdvText(byte[] out, byte[] msg, int len, byte[] sid, int sidlen);
	public static native int verifyVidText(byte[] text, byte[] sid, int sidlen);

	// diagnostics and helpers
	public static native void binout(byte[] msg, int len);
	public static native void binoutTitle(String title, byte[] msg, int len);
	public static native void fbinOut(String title, byte[] msg, int len);
	public static native void tracein(String name);
	public static native void traceout();
	public static native void error(String param, int len);
	/**
	 * Returns bytes rather than a String, so the caller chooses the charset for the text.
	 */
	public static native byte[] errorMsg(int code);
	public static native void msgShort();
	public static native void msgLong();
	public static native void xcStatus(long ctx, String proto);
	public static native void xcVersion(String proto);
	/**
	 * These converters write into out and return a count or a negative code, as the other int
	 * calls do.
	 */
	public static native int bintoText(byte[] out, byte[] bin, int len);
	public static native int texttoBin(byte[] out, byte[] text, int len);
	public static native int bintoHex(byte[] out, byte[] bin, int len);
	public static native int hextoBin(byte[] out, byte[] hex, int len);
}
