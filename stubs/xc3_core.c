/*
 * Stand-in for the vendor's native security library behind XC_v3_Native (libxc3), written on
 * OpenSSL's libcrypto. Core: error codes, JNI helpers, init and the conf file, contexts, and the
 * Base64 and hex conversions.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/provider.h>
#include "xc3.h"

X509 *xc_cert = NULL;
EVP_PKEY *xc_key = NULL;
STACK_OF(X509) *xc_cas = NULL;
char xc_logpath[4096] = "xc3.log";

static int last_error = 0;
static int long_msgs = 0;
static int init_modes = 0;

static const char *messages[] = {
	"not initialised, or conf missing or unreadable",
	"certificate or key unreadable, or wrong password",
	"output buffer too small",
	"no session key in this context",
	"decryption or MAC failure",
	"sequence number replayed",
	"session id mismatch",
	"signature invalid",
	"certificate not trusted",
	"identity (VID) mismatch",
	"no certificate in the signed data",
	"bad input format or value",
	"entry not found"
};

int xc_fail(int code)
{
	last_error = code;
	return code;
}

int xc_last_error(void)
{
	return last_error;
}

const char *xc_message(int code)
{
	if (code > XC_ENOINIT || code < XC_ENOENT)
	{
		return "unknown error";
	}
	return messages[XC_ENOINIT - code];
}

unsigned char *xc_bytes(JNIEnv *env, jbyteArray a, jint len, int *outlen)
{
	int n = 0;
	if (a != NULL && len > 0)
	{
		n = (*env)->GetArrayLength(env, a);
		if (len < n)
		{
			n = len;
		}
	}
	unsigned char *p = malloc(n + 1);
	if (n > 0)
	{
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) p);
	}
	p[n] = 0;
	*outlen = n;
	return p;
}

char *xc_str(JNIEnv *env, jstring s)
{
	if (s == NULL)
	{
		return NULL;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

int xc_out(JNIEnv *env, jbyteArray out, const unsigned char *data, int len)
{
	if (out == NULL || (*env)->GetArrayLength(env, out) < len)
	{
		return xc_fail(XC_EBUF);
	}
	(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
	return len;
}

int xc_out_b64(JNIEnv *env, jbyteArray out, const unsigned char *data, int len)
{
	unsigned char *text = malloc(4 * ((len + 2) / 3) + 1);
	int n = EVP_EncodeBlock(text, data, len);
	int rtn = xc_out(env, out, text, n);
	free(text);
	return rtn;
}

/* writes result's n bytes (or the error n) to out, as bytes or Base64 text, and frees result */
int xc_result(JNIEnv *env, jbyteArray out, unsigned char *result, int n, int text)
{
	if (n >= 0)
	{
		n = text ? xc_out_b64(env, out, result, n) : xc_out(env, out, result, n);
	}
	OPENSSL_free(result);
	return n < 0 ? xc_fail(n) : n;
}

int xc_unb64(const unsigned char *text, int len, unsigned char **bin)
{
	*bin = malloc(len / 4 * 3 + 3);
	int n = len % 4 == 0 ? EVP_DecodeBlock(*bin, text, len) : -1;
	if (n < 0)
	{
		free(*bin);
		*bin = NULL;
		return -1;
	}
	// EVP_DecodeBlock counts the bytes that the '=' padding stands for
	for (int i = len - 1; i >= 0 && text[i] == '='; i--)
	{
		n--;
	}
	return n;
}

unsigned char *xc_read_file(const char *path, int *len)
{
	FILE *f = path != NULL ? fopen(path, "rb") : NULL;
	if (f == NULL)
	{
		return NULL;
	}
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	unsigned char *p = malloc(n + 1);
	*len = (int) fread(p, 1, n, f);
	fclose(f);
	return p;
}

X509 *xc_load_cert(const unsigned char *p, int len)
{
	BIO *b = BIO_new_mem_buf(p, len);
	X509 *x = PEM_read_bio_X509(b, NULL, NULL, NULL);
	if (x == NULL)
	{
		const unsigned char *q = p;
		x = d2i_X509(NULL, &q, len);
	}
	BIO_free(b);
	return x;
}

static int pass_cb(char *buf, int size, int rwflag, void *u)
{
	if (u == NULL)
	{
		return 0;
	}
	int n = (int) strlen(u);
	if (n > size)
	{
		n = size;
	}
	memcpy(buf, u, n);
	return n;
}

EVP_PKEY *xc_load_key(const unsigned char *p, int len, const char *pass)
{
	BIO *b = BIO_new_mem_buf(p, len);
	EVP_PKEY *k = PEM_read_bio_PrivateKey(b, NULL, pass_cb, (void *) pass);
	if (k == NULL)
	{
		BIO_reset(b);
		k = d2i_PKCS8PrivateKey_bio(b, NULL, pass_cb, (void *) pass);
	}
	if (k == NULL)
	{
		const unsigned char *q = p;
		k = d2i_AutoPrivateKey(NULL, &q, len);
	}
	BIO_free(b);
	return k;
}

static char *trim(char *s)
{
	while (isspace((unsigned char) *s))
	{
		s++;
	}
	char *e = s + strlen(s);
	while (e > s && isspace((unsigned char) e[-1]))
	{
		*--e = 0;
	}
	return s;
}

/* the conf's value as a path: relative ones start at the conf file's folder */
static void conf_path(char *out, size_t size, const char *conf, const char *value)
{
	const char *slash = strrchr(conf, '/');
	if (value[0] == '/' || slash == NULL)
	{
		snprintf(out, size, "%s", value);
	}
	else
	{
		snprintf(out, size, "%.*s/%s", (int) (slash - conf), conf, value);
	}
}

static int load_conf(const char *conf, const char *pass, int mode)
{
	FILE *f = fopen(conf, "r");
	if (f == NULL)
	{
		return XC_ENOINIT;
	}
	X509 *cert = NULL;
	EVP_PKEY *key = NULL;
	STACK_OF(X509) *cas = sk_X509_new_null();
	char log[4096] = "xc3.log", line[4096], path[4096];
	int rtn = 0, keyed = 0;
	while (rtn == 0 && fgets(line, sizeof line, f) != NULL)
	{
		char *hash = strchr(line, '#'), *eq = strchr(line, '=');
		if (hash != NULL)
		{
			*hash = 0;
		}
		if (eq == NULL || (hash != NULL && eq > hash))
		{
			continue;
		}
		*eq = 0;
		char *name = trim(line), *value = trim(eq + 1);
		conf_path(path, sizeof path, conf, value);
		int len = 0;
		unsigned char *data = strcmp(name, "log") != 0 ? xc_read_file(path, &len) : NULL;
		if (strcmp(name, "cert") == 0)
		{
			X509_free(cert);
			cert = data != NULL ? xc_load_cert(data, len) : NULL;
			rtn = cert != NULL ? 0 : XC_ECERT;
		}
		else if (strcmp(name, "key") == 0)
		{
			keyed = 1;
			EVP_PKEY_free(key);
			key = data != NULL ? xc_load_key(data, len, pass) : NULL;
		}
		else if (strcmp(name, "ca") == 0)
		{
			X509 *ca = data != NULL ? xc_load_cert(data, len) : NULL;
			rtn = ca != NULL ? 0 : XC_ECERT;
			if (ca != NULL)
			{
				sk_X509_push(cas, ca);
			}
		}
		else if (strcmp(name, "log") == 0)
		{
			snprintf(log, sizeof log, "%s", path);
		}
		free(data);
	}
	fclose(f);
	// a client needs its certificate; a server also its key
	if (rtn == 0 && (cert == NULL || (mode == 2 && key == NULL) || (keyed && key == NULL && pass != NULL)))
	{
		rtn = XC_ECERT;
	}
	if (rtn < 0)
	{
		X509_free(cert);
		EVP_PKEY_free(key);
		sk_X509_pop_free(cas, X509_free);
		return rtn;
	}
	X509_free(xc_cert);
	sk_X509_pop_free(xc_cas, X509_free);
	xc_cert = cert;
	xc_cas = cas;
	if (key != NULL)
	{
		// a client's init without the key leaves the one that a server's init loaded
		EVP_PKEY_free(xc_key);
		xc_key = key;
	}
	snprintf(xc_logpath, 4096, "%s", log);
	return 0;
}

JNIEXPORT jint XCFN(init)(JNIEnv *env, jclass cls, jstring jpass, jstring jconf, jint mode)
{
	static int providers = 0;
	if (!providers)
	{
		OSSL_PROVIDER_load(NULL, "legacy");
		OSSL_PROVIDER_load(NULL, "default");
		providers = 1;
	}
	char *pass = xc_str(env, jpass), *conf = xc_str(env, jconf);
	int rtn = conf != NULL ? load_conf(conf, pass, mode) : XC_ENOINIT;
	free(pass);
	free(conf);
	if (rtn < 0)
	{
		return xc_fail(rtn);
	}
	init_modes |= mode & 3;
	return 0;
}

JNIEXPORT jint XCFN(getMode)(JNIEnv *env, jclass cls)
{
	return init_modes;
}

JNIEXPORT jlong XCFN(createCtx)(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) calloc(1, sizeof(xc_ctx));
}

JNIEXPORT void XCFN(removeCtx)(JNIEnv *env, jclass cls, jlong ctx)
{
	if (ctx != 0)
	{
		OPENSSL_clear_free(CTX(ctx), sizeof(xc_ctx));
	}
}

JNIEXPORT jbyteArray XCFN(errorMsg)(JNIEnv *env, jclass cls, jint code)
{
	char text[256];
	if (long_msgs)
	{
		snprintf(text, sizeof text, "XC3 error %d: %s", code, xc_message(code));
	}
	else
	{
		snprintf(text, sizeof text, "%s", xc_message(code));
	}
	jsize n = (jsize) strlen(text);
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) text);
	return a;
}

JNIEXPORT void XCFN(msgShort)(JNIEnv *env, jclass cls)
{
	long_msgs = 0;
}

JNIEXPORT void XCFN(msgLong)(JNIEnv *env, jclass cls)
{
	long_msgs = 1;
}

JNIEXPORT jint XCFN(bintoText)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray bin, jint len)
{
	int n;
	unsigned char *p = xc_bytes(env, bin, len, &n);
	int rtn = xc_out_b64(env, out, p, n);
	free(p);
	return rtn;
}

JNIEXPORT jint XCFN(texttoBin)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray text, jint len)
{
	int n;
	unsigned char *p = xc_bytes(env, text, len, &n), *bin;
	int m = xc_unb64(p, n, &bin);
	int rtn = m < 0 ? xc_fail(XC_EFORMAT) : xc_out(env, out, bin, m);
	free(p);
	free(bin);
	return rtn;
}

JNIEXPORT jint XCFN(bintoHex)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray bin, jint len)
{
	int n;
	unsigned char *p = xc_bytes(env, bin, len, &n);
	char *hex = malloc(2 * n + 1);
	for (int i = 0; i < n; i++)
	{
		sprintf(hex + 2 * i, "%02X", p[i]);
	}
	hex[2 * n] = 0;
	int rtn = xc_out(env, out, (unsigned char *) hex, 2 * n + 1);
	free(p);
	free(hex);
	return rtn < 0 ? rtn : 2 * n;
}

JNIEXPORT jint XCFN(hextoBin)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray hex, jint len)
{
	int n;
	unsigned char *p = xc_bytes(env, hex, len, &n);
	unsigned char *bin = malloc(n / 2 + 1);
	int rtn = n / 2;
	for (int i = 0; i < n / 2 && rtn >= 0; i++)
	{
		int hi = OPENSSL_hexchar2int(p[2 * i]), lo = OPENSSL_hexchar2int(p[2 * i + 1]);
		if (hi < 0 || lo < 0)
		{
			rtn = xc_fail(XC_EFORMAT);
		}
		bin[i] = (unsigned char) (hi << 4 | lo);
	}
	if (rtn >= 0)
	{
		rtn = xc_out(env, out, bin, n / 2);
	}
	free(p);
	free(bin);
	return rtn;
}
