/*
 * Stand-in for the vendor's native security library behind XC_v3_Native (libxc3), written on
 * OpenSSL's libcrypto. Declarations shared by the stand-in's files.
 */
#ifndef XC3_H
#define XC3_H

#include <jni.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

#define XCFN(name) JNICALL Java_com_sf_xc3_XC_1v3_1Native_##name

enum
{
	XC_ENOINIT = -100, XC_ECERT = -101, XC_EBUF = -102, XC_ENOKEY = -103, XC_EDEC = -104,
	XC_ESEQ = -105, XC_ESID = -106, XC_ESIG = -107, XC_ETRUST = -108, XC_EVID = -109,
	XC_ENOCERT = -110, XC_EFORMAT = -111, XC_ENOENT = -112
};

/* a session context, as createCtx hands it to Java */
typedef struct
{
	unsigned char key[16];
	int haskey;
	unsigned char pending[16];
	int haspending;
	unsigned char sid[128];
	int sidlen;
	unsigned int sendseq, recvseq;
} xc_ctx;

/* the context behind a handle from createCtx */
#define CTX(ctx) ((xc_ctx *) (intptr_t) (ctx))

/* what init loaded from the conf file */
extern X509 *xc_cert;
extern EVP_PKEY *xc_key;
extern STACK_OF(X509) *xc_cas;
extern char xc_logpath[];

/* the settings that the Java calls switch */
extern int xc_cipher_alg, xc_mac_alg, xc_pad_mode, xc_seq_check, xc_sman, xc_sign_brief;

/* records code as the last error and returns it */
int xc_fail(int code);
int xc_last_error(void);
/* the text of an error code */
const char *xc_message(int code);
/* a malloc'd copy of the first len bytes of a (all of it when shorter), never NULL */
unsigned char *xc_bytes(JNIEnv *env, jbyteArray a, jint len, int *outlen);
/* a malloc'd copy of s, NULL for null */
char *xc_str(JNIEnv *env, jstring s);
/* copies len bytes into out and returns len, or XC_EBUF when out is too small */
int xc_out(JNIEnv *env, jbyteArray out, const unsigned char *data, int len);
/* as xc_out, with the data as Base64 text */
int xc_out_b64(JNIEnv *env, jbyteArray out, const unsigned char *data, int len);
/* writes n bytes of result (or passes on the code n) as bytes or Base64 text; OPENSSL_frees result */
int xc_result(JNIEnv *env, jbyteArray out, unsigned char *result, int n, int text);
/* Base64 text to bytes: a malloc'd buffer in *bin and its length, or -1 on bad text */
int xc_unb64(const unsigned char *text, int len, unsigned char **bin);
unsigned char *xc_read_file(const char *path, int *len);
/* certificates and keys as PEM or DER; keys may be encrypted with pass */
X509 *xc_load_cert(const unsigned char *p, int len);
EVP_PKEY *xc_load_key(const unsigned char *p, int len, const char *pass);
/* CMS SignedData of msg by cert and key, DER, in *out (OPENSSL_free): its length or a code */
int xc_sign(X509 *cert, EVP_PKEY *key, const unsigned char *msg, int len, unsigned char **out);
/* checks SignedData, with trust also its signer: the content's length, content in *out (OPENSSL_free) */
int xc_verify(const unsigned char *sig, int len, int trust, unsigned char **out);

#endif
