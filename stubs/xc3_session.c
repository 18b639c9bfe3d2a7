/*
 * Stand-in for the vendor's native security library behind XC_v3_Native (libxc3), written on
 * OpenSSL's libcrypto. Sessions: key exchange, session messages and their settings, session ids.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include "xc3.h"

int xc_cipher_alg = 210, xc_mac_alg = 240, xc_pad_mode = 1, xc_seq_check = 0, xc_sman = 0;

/* the session table that smanOn keeps: sid and key of the server's key exchanges */
static struct
{
	unsigned char sid[128], key[16];
	int sidlen;
} sman_table[64];
static int sman_next = 0;

static const char *cipher_name(int alg)
{
	switch (alg)
	{
	case 208: return "SEED-CBC";
	case 209: return "ARIA-128-CBC"; // NEAT: OpenSSL has none, ARIA stands in
	case 210: return "AES-128-CBC";
	case 223: return "RC4";
	default: return NULL;
	}
}

static int mac_len(int alg)
{
	return alg == 240 ? 20 : alg == 241 ? 16 : alg == 255 ? 0 : -1;
}

/* the MAC of data under key into out: its length, or -1 */
static int mac(int alg, const unsigned char *key, const unsigned char *data, int len, unsigned char *out)
{
	size_t n = 0;
	if (alg == 255)
	{
		return 0;
	}
	const char *name = alg == 241 ? "CMAC" : "HMAC", *sub = alg == 241 ? "SEED-CBC" : "SHA1";
	return EVP_Q_mac(NULL, name, NULL, sub, NULL, key, 16, data, len, out, 32, &n) != NULL ? (int) n : -1;
}

/* the tag of the key exchange's reply: HMAC-SHA256(key, sid), 32 bytes */
static int reply_tag(const unsigned char *key, const unsigned char *sid, int sidlen, unsigned char *out)
{
	size_t n = 0;
	return EVP_Q_mac(NULL, "HMAC", NULL, "SHA256", NULL, key, 16, sid, sidlen, out, 32, &n) != NULL ? (int) n : -1;
}

/* en- or decrypts in place of out; the IV is ignored by RC4 */
static int crypt(int alg, int enc, const unsigned char *key, const unsigned char *iv, const unsigned char *in, int len, unsigned char *out)
{
	EVP_CIPHER *c = EVP_CIPHER_fetch(NULL, cipher_name(alg), NULL);
	EVP_CIPHER_CTX *cc = EVP_CIPHER_CTX_new();
	int n = 0, m = 0;
	int ok = c != NULL && EVP_CipherInit_ex2(cc, c, key, iv, enc, NULL) && EVP_CIPHER_CTX_set_padding(cc, 0)
		&& EVP_CipherUpdate(cc, out, &n, in, len) && EVP_CipherFinal_ex(cc, out + n, &m);
	EVP_CIPHER_CTX_free(cc);
	EVP_CIPHER_free(c);
	return ok ? n + m : -1;
}

static int block_size(int alg)
{
	return alg == 223 ? 1 : 16;
}

/* a session message of msg (see STANDIN.md): its length, with the message in *out */
static int seal(xc_ctx *c, int kind, const unsigned char *msg, int len, const unsigned char *sid, int sidlen, unsigned char **out)
{
	if (c == NULL || !c->haskey)
	{
		return XC_ENOKEY;
	}
	int bs = block_size(xc_cipher_alg), ivlen = bs > 1 ? 16 : 0;
	int padded = bs > 1 ? len + bs - len % bs : len;
	unsigned char *plain = calloc(padded + 1, 1), *p = OPENSSL_malloc(16 + ivlen + padded + 32);
	memcpy(plain, msg, len);
	if (padded > len)
	{
		// PKCS#5 fills with the pad count; SCP2 with zeros and the count in the last byte
		memset(plain + len, xc_pad_mode == 1 ? padded - len : 0, padded - len);
		plain[padded - 1] = (unsigned char) (padded - len);
	}
	int n = 0;
	p[n++] = (unsigned char) kind;
	p[n++] = (unsigned char) xc_cipher_alg;
	p[n++] = (unsigned char) xc_mac_alg;
	p[n++] = (unsigned char) xc_pad_mode;
	unsigned int seq = ++c->sendseq;
	p[n++] = seq >> 24;
	p[n++] = seq >> 16;
	p[n++] = seq >> 8;
	p[n++] = seq;
	if (kind == 1)
	{
		unsigned char h[32];
		SHA256(sid, sidlen, h);
		memcpy(p + n, h, 8);
		n += 8;
	}
	RAND_bytes(p + n, ivlen);
	int m = crypt(xc_cipher_alg, 1, c->key, p + n, plain, padded, p + n + ivlen);
	n += ivlen + m;
	int t = m < 0 ? -1 : mac(xc_mac_alg, c->key, p, n, p + n);
	free(plain);
	if (t < 0)
	{
		OPENSSL_free(p);
		return XC_EDEC;
	}
	*out = p;
	return n + t;
}

/* the content of a session message: its length, with the content in *out */
static int unseal(xc_ctx *c, const unsigned char *m, int len, unsigned char **out)
{
	if (len < 8 || m[0] > 2 || cipher_name(m[1]) == NULL)
	{
		return XC_EFORMAT;
	}
	if (c == NULL || !c->haskey)
	{
		return XC_ENOKEY;
	}
	unsigned char tag[32], h[32];
	int bs = block_size(m[1]), ivlen = bs > 1 ? 16 : 0, hdr = m[0] == 1 ? 16 : 8;
	int t = mac_len(m[2]);
	int body = len - hdr - ivlen - t;
	if (t < 0 || body < 0 || body % bs != 0 || (bs > 1 && body == 0))
	{
		return XC_EFORMAT;
	}
	if (mac(m[2], c->key, m, len - t, tag) != t || CRYPTO_memcmp(tag, m + len - t, t) != 0)
	{
		return XC_EDEC;
	}
	if (m[0] == 1 && (SHA256(c->sid, c->sidlen, h), memcmp(h, m + 8, 8) != 0))
	{
		return XC_ESID;
	}
	unsigned int seq = (unsigned int) m[4] << 24 | m[5] << 16 | m[6] << 8 | m[7];
	if (xc_seq_check && seq <= c->recvseq)
	{
		return XC_ESEQ;
	}
	unsigned char *plain = OPENSSL_malloc(body + 1);
	int n = crypt(m[1], 0, c->key, m + hdr, m + hdr + ivlen, body, plain);
	int pad = bs > 1 && n > 0 ? plain[n - 1] : 0;
	if (n < 0 || pad > bs || pad > n || (bs > 1 && pad == 0))
	{
		OPENSSL_free(plain);
		return XC_EDEC;
	}
	if (seq > c->recvseq)
	{
		c->recvseq = seq;
	}
	*out = plain;
	return n - pad;
}

/* seals msg and writes it to out, as bytes or as Base64 text */
static int seal_out(JNIEnv *env, jlong ctx, jbyteArray out, int kind, jbyteArray jmsg, jint len, jbyteArray jsid, jint sidlen, int text)
{
	int n, sn;
	unsigned char *msg = xc_bytes(env, jmsg, len, &n), *sid = xc_bytes(env, jsid, sidlen, &sn), *sealed = NULL;
	int rtn = seal(CTX(ctx), kind, msg, n, sid, sn, &sealed);
	free(msg);
	free(sid);
	return xc_result(env, out, sealed, rtn, text);
}

static int key_init(JNIEnv *env, jlong ctx, jbyteArray out, int mode)
{
	if (xc_cert == NULL || ctx == 0)
	{
		return xc_fail(XC_ENOINIT);
	}
	xc_ctx *c = CTX(ctx);
	unsigned char buf[1024];
	size_t n = sizeof buf - 1;
	EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(X509_get0_pubkey(xc_cert), NULL);
	RAND_bytes(c->pending, 16);
	int ok = EVP_PKEY_encrypt_init(pc) > 0 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_OAEP_PADDING) > 0
		&& EVP_PKEY_encrypt(pc, buf + 1, &n, c->pending, 16) > 0;
	EVP_PKEY_CTX_free(pc);
	if (!ok)
	{
		return xc_fail(XC_ECERT);
	}
	c->haspending = 1;
	buf[0] = (unsigned char) mode;
	return xc_out(env, out, buf, (int) n + 1);
}

JNIEXPORT jint XCFN(keyInit)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out)
{
	return key_init(env, ctx, out, 10);
}

JNIEXPORT jint XCFN(keyInitMode)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jint mode)
{
	return key_init(env, ctx, out, mode);
}

static void set_key(xc_ctx *c, const unsigned char *key, const unsigned char *sid, int sidlen)
{
	memcpy(c->key, key, 16);
	memcpy(c->sid, sid, sidlen);
	c->sidlen = sidlen;
	c->haskey = 1;
	c->haspending = 0;
	c->sendseq = c->recvseq = 0;
}

/* the client's side: checks the server's reply, sidlen || sid || HMAC-SHA256(K, sid) */
static int client_final(xc_ctx *c, const unsigned char *m, int len)
{
	unsigned char tag[32];
	if (len < 1 || len != 1 + m[0] + 32 || m[0] > 128)
	{
		return XC_EFORMAT;
	}
	if (reply_tag(c->pending, m + 1, m[0], tag) != 32 || CRYPTO_memcmp(tag, m + 1 + m[0], 32) != 0)
	{
		return XC_EDEC;
	}
	set_key(c, c->pending, m + 1, m[0]);
	return 0;
}

/* the server's side: takes the key from the client's message and writes the reply */
static int server_final(xc_ctx *c, const unsigned char *m, int len, const unsigned char *sid, int sidlen, unsigned char *reply)
{
	unsigned char key[512];
	size_t n = sizeof key;
	int mode = len > 0 ? m[0] : 0;
	if (len < 2 || mode % 10 != 0 || mode < 10 || mode > 70 || mode == 50 || sidlen > 128)
	{
		return XC_EFORMAT;
	}
	if (xc_key == NULL)
	{
		return XC_ENOINIT;
	}
	EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(xc_key, NULL);
	int ok = EVP_PKEY_decrypt_init(pc) > 0 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_OAEP_PADDING) > 0
		&& EVP_PKEY_decrypt(pc, key, &n, m + 1, len - 1) > 0 && n == 16;
	EVP_PKEY_CTX_free(pc);
	if (!ok)
	{
		return XC_EDEC;
	}
	set_key(c, key, sid, sidlen);
	if (xc_sman)
	{
		int i = 0;
		while (i < 64 && (sman_table[i].sidlen != sidlen || memcmp(sman_table[i].sid, sid, sidlen) != 0))
		{
			i++;
		}
		if (i == 64)
		{
			i = sman_next;
			sman_next = (sman_next + 1) % 64;
		}
		memcpy(sman_table[i].sid, sid, sidlen);
		memcpy(sman_table[i].key, key, 16);
		sman_table[i].sidlen = sidlen;
	}
	reply[0] = (unsigned char) sidlen;
	memcpy(reply + 1, sid, sidlen);
	reply_tag(key, sid, sidlen, reply + 1 + sidlen);
	return 1 + sidlen + 32;
}

JNIEXPORT jint XCFN(keyFinal)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray jmsg, jint len, jbyteArray jsid, jint sidlen)
{
	if (ctx == 0)
	{
		return xc_fail(XC_ENOKEY);
	}
	xc_ctx *c = CTX(ctx);
	int n, sn;
	unsigned char *m = xc_bytes(env, jmsg, len, &n), *sid = xc_bytes(env, jsid, sidlen, &sn), reply[1 + 128 + 32];
	int rtn = c->haspending ? client_final(c, m, n) : server_final(c, m, n, sid, sn, reply);
	if (rtn > 0)
	{
		rtn = xc_out(env, out, reply, rtn);
	}
	free(m);
	free(sid);
	return rtn < 0 ? xc_fail(rtn) : rtn;
}

JNIEXPORT jint XCFN(encode)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len)
{
	return seal_out(env, ctx, out, 0, msg, len, NULL, 0, 0);
}

JNIEXPORT jint XCFN(encodeID)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len, jbyteArray sid, jint sidlen)
{
	return seal_out(env, ctx, out, 1, msg, len, sid, sidlen, 0);
}

JNIEXPORT jint XCFN(encodeE2E)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len)
{
	return seal_out(env, ctx, out, 2, msg, len, NULL, 0, 0);
}

JNIEXPORT jint XCFN(encode3)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len)
{
	return seal_out(env, ctx, out, 0, msg, len, NULL, 0, 1);
}

JNIEXPORT jint XCFN(encodeText)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len, jint callmode)
{
	if (callmode != 1 && callmode != 2)
	{
		return xc_fail(XC_EFORMAT);
	}
	return seal_out(env, ctx, out, 0, msg, len, NULL, 0, 1);
}

/* opens a session message, given as bytes or as Base64 text, into out */
static int unseal_out(JNIEnv *env, jlong ctx, jbyteArray out, jbyteArray jmsg, jint len, int text)
{
	int n;
	unsigned char *m = xc_bytes(env, jmsg, len, &n), *bin = NULL, *plain = NULL;
	if (text)
	{
		n = xc_unb64(m, n, &bin);
	}
	int rtn = n < 0 ? XC_EFORMAT : unseal(CTX(ctx), text ? bin : m, n, &plain);
	free(m);
	free(bin);
	return xc_result(env, out, plain, rtn, 0);
}

JNIEXPORT jint XCFN(decode)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len)
{
	return unseal_out(env, ctx, out, msg, len, 0);
}

JNIEXPORT jint XCFN(decodeText)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray msg, jint len)
{
	return unseal_out(env, ctx, out, msg, len, 1);
}

JNIEXPORT jint XCFN(getSessionid)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out)
{
	return ctx == 0 ? 0 : xc_out(env, out, CTX(ctx)->sid, CTX(ctx)->sidlen);
}

JNIEXPORT jint XCFN(setSessionid)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray jsid, jint len)
{
	int n;
	unsigned char *sid = xc_bytes(env, jsid, len, &n);
	xc_ctx *c = CTX(ctx);
	int rtn = c == NULL ? XC_ENOKEY : n > 128 ? XC_EFORMAT : 0;
	if (rtn == 0)
	{
		memcpy(c->sid, sid, n);
		c->sidlen = n;
		for (int i = 0; xc_sman && !c->haskey && i < 64; i++)
		{
			if (sman_table[i].sidlen == n && memcmp(sman_table[i].sid, sid, n) == 0)
			{
				set_key(c, sman_table[i].key, sid, n);
			}
		}
	}
	free(sid);
	return rtn < 0 ? xc_fail(rtn) : 0;
}

JNIEXPORT void XCFN(setCipherAlg)(JNIEnv *env, jclass cls, jint alg)
{
	xc_cipher_alg = alg;
}

JNIEXPORT void XCFN(setMacAlg)(JNIEnv *env, jclass cls, jint alg)
{
	xc_mac_alg = alg;
}

JNIEXPORT void XCFN(jv2PadMode)(JNIEnv *env, jclass cls, jint mode)
{
	xc_pad_mode = mode;
}

JNIEXPORT void XCFN(seqCheckOn)(JNIEnv *env, jclass cls)
{
	xc_seq_check = 1;
}

JNIEXPORT void XCFN(seqCheckOff)(JNIEnv *env, jclass cls)
{
	xc_seq_check = 0;
}

JNIEXPORT void XCFN(smanOn)(JNIEnv *env, jclass cls)
{
	xc_sman = 1;
}

JNIEXPORT void XCFN(smanOff)(JNIEnv *env, jclass cls)
{
	xc_sman = 0;
}
