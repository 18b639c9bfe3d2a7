/*
 * Stand-in for the vendor's native security library behind XC_v3_Native (libxc3), written on
 * OpenSSL's libcrypto. Identity verification: VID(sid, R) = SHA-256(SHA-256(sid || R)).
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include "xc3.h"

#define R_LEN 20
#define IDV_LEN (R_LEN + 32)

static void vid(const unsigned char *sid, int sidlen, const unsigned char *r, int rlen, unsigned char *out)
{
	unsigned char *buf = malloc(sidlen + rlen + 1), h[32];
	memcpy(buf, sid, sidlen);
	memcpy(buf + sidlen, r, rlen);
	SHA256(buf, sidlen + rlen, h);
	SHA256(h, 32, out);
	free(buf);
}

/* 0 when idv (R || VID) matches sid, else XC_EVID */
static int idv_check(const unsigned char *idv, const unsigned char *sid, int sidlen)
{
	unsigned char v[32];
	vid(sid, sidlen, idv, R_LEN, v);
	return CRYPTO_memcmp(v, idv + R_LEN, 32) == 0 ? 0 : XC_EVID;
}

JNIEXPORT jint XCFN(setIdv)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray jsid, jint sidlen)
{
	int sn;
	unsigned char *sid = xc_bytes(env, jsid, sidlen, &sn), idv[IDV_LEN];
	RAND_bytes(idv, R_LEN);
	vid(sid, sn, idv, R_LEN, idv + R_LEN);
	free(sid);
	return xc_out(env, out, idv, IDV_LEN);
}

JNIEXPORT jint XCFN(idvVerify)(JNIEnv *env, jclass cls, jbyteArray jmsg, jint len, jbyteArray jsid, jint sidlen)
{
	int n, sn;
	unsigned char *msg = xc_bytes(env, jmsg, len, &n), *sid = xc_bytes(env, jsid, sidlen, &sn);
	int rtn = n != IDV_LEN ? XC_EFORMAT : idv_check(msg, sid, sn);
	free(msg);
	free(sid);
	return rtn < 0 ? xc_fail(rtn) : rtn;
}

JNIEXPORT jint XCFN(vidVerify)(JNIEnv *env, jclass cls, jbyteArray jr, jint rlen, jbyteArray jvid, jint vidlen, jbyteArray jsid, jint sidlen)
{
	int rn, vn, sn;
	unsigned char *r = xc_bytes(env, jr, rlen, &rn), *v = xc_bytes(env, jvid, vidlen, &vn), *sid = xc_bytes(env, jsid, sidlen, &sn), expected[32];
	vid(sid, sn, r, rn, expected);
	int rtn = vn == 32 && CRYPTO_memcmp(expected, v, 32) == 0 ? 0 : XC_EVID;
	free(r);
	free(v);
	free(sid);
	return rtn < 0 ? xc_fail(rtn) : rtn;
}

/* signs msg || R || VID(sid, R), as bytes or Base64 text */
static int sign_idv(JNIEnv *env, jbyteArray out, jbyteArray jmsg, jint len, jbyteArray jsid, jint sidlen, int text)
{
	int n, sn;
	unsigned char *msg = xc_bytes(env, jmsg, len, &n), *sid = xc_bytes(env, jsid, sidlen, &sn), *signed_data = NULL;
	unsigned char *content = malloc(n + IDV_LEN);
	memcpy(content, msg, n);
	RAND_bytes(content + n, R_LEN);
	vid(sid, sn, content + n, R_LEN, content + n + R_LEN);
	n = xc_sign(xc_cert, xc_key, content, n + IDV_LEN, &signed_data);
	free(msg);
	free(sid);
	free(content);
	return xc_result(env, out, signed_data, n, text);
}

JNIEXPORT jint XCFN(signIdv)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len, jbyteArray sid, jint sidlen)
{
	return sign_idv(env, out, msg, len, sid, sidlen, 0);
}

JNIEXPORT jint XCFN(signIdvEx)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len, jbyteArray sid, jint sidlen)
{
	return sign_idv(env, out, msg, len, sid, sidlen, 0);
}

JNIEXPORT jint XCFN(signIdvText)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len, jbyteArray sid, jint sidlen)
{
	return sign_idv(env, out, msg, len, sid, sidlen, 1);
}

/* verifies signed data whose content ends in R || VID matching sid: the message's length, in *content */
static int verify_idv(const unsigned char *sig, int len, const unsigned char *sid, int sidlen, unsigned char **content)
{
	int n = xc_verify(sig, len, 1, content);
	if (n >= 0 && (n < IDV_LEN || idv_check(*content + n - IDV_LEN, sid, sidlen) < 0))
	{
		n = XC_EVID;
	}
	return n < 0 ? n : n - IDV_LEN;
}

static int verify_idv_out(JNIEnv *env, jbyteArray out, jbyteArray jsig, jint len, jbyteArray jsid, jint sidlen)
{
	int n, sn;
	unsigned char *sig = xc_bytes(env, jsig, len, &n), *sid = xc_bytes(env, jsid, sidlen, &sn), *content = NULL;
	n = verify_idv(sig, n, sid, sn, &content);
	free(sig);
	free(sid);
	return xc_result(env, out, content, n, 0);
}

JNIEXPORT jint XCFN(signIdvVerify)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray sig, jint len, jbyteArray sid, jint sidlen)
{
	return verify_idv_out(env, out, sig, len, sid, sidlen);
}

JNIEXPORT jint XCFN(signIdvVerifyEx)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray sig, jint len, jbyteArray sid, jint sidlen)
{
	return verify_idv_out(env, out, sig, len, sid, sidlen);
}

JNIEXPORT jint XCFN(verifyVidText)(JNIEnv *env, jclass cls, jbyteArray jtext, jbyteArray jsid, jint sidlen)
{
	int n, sn;
	unsigned char *text = xc_bytes(env, jtext, (*env)->GetArrayLength(env, jtext), &n), *sid = xc_bytes(env, jsid, sidlen, &sn);
	unsigned char *sig = NULL, *content = NULL;
	n = xc_unb64(text, n, &sig);
	n = n < 0 ? XC_EFORMAT : verify_idv(sig, n, sid, sn, &content);
	free(text);
	free(sid);
	free(sig);
	OPENSSL_free(content);
	return n < 0 ? xc_fail(n) : 0;
}
