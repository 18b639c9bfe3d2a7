/*
 * Stand-in for the vendor's native security library behind XC_v3_Native (libxc3), written on
 * OpenSSL's libcrypto. Signatures (CMS SignedData), envelopes (CMS EnvelopedData), certificate
 * info, chain validation and the trust lists.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/cms.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>
#include "xc3.h"

int xc_sign_brief = 0;

/* the trust lists: accepted issuing CA names, and accepted policy OIDs by issuing CA name */
static char *cn_list[64];
static int cn_count = 0;
static struct
{
	char *cn, *oid;
} oid_list[64];
static int oid_count = 0;

/* the name's CN as UTF-8 into buf, "" when it has none */
static void name_cn(X509_NAME *name, char *buf, int size)
{
	int i = X509_NAME_get_index_by_NID(name, NID_commonName, -1);
	unsigned char *utf8 = NULL;
	int n = i >= 0 ? ASN1_STRING_to_UTF8(&utf8, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, i))) : 0;
	snprintf(buf, size, "%.*s", n > 0 ? n : 0, n > 0 ? (char *) utf8 : "");
	OPENSSL_free(utf8);
}

/* 0 when cert chains up to a conf CA (through chain) and passes the trust lists, else XC_ETRUST */
static int trusted(X509 *cert, STACK_OF(X509) *chain, int nodates)
{
	if (xc_cas == NULL)
	{
		return XC_ENOINIT;
	}
	X509_STORE *store = X509_STORE_new();
	X509_STORE_CTX *sc = X509_STORE_CTX_new();
	for (int i = 0; i < sk_X509_num(xc_cas); i++)
	{
		X509_STORE_add_cert(store, sk_X509_value(xc_cas, i));
	}
	X509_STORE_CTX_init(sc, store, cert, chain);
	if (nodates)
	{
		X509_STORE_CTX_set_flags(sc, X509_V_FLAG_NO_CHECK_TIME);
	}
	int ok = X509_verify_cert(sc) > 0;
	X509_STORE_CTX_free(sc);
	X509_STORE_free(store);

	char issuer[256], oid[128];
	name_cn(X509_get_issuer_name(cert), issuer, sizeof issuer);
	int listed = cn_count == 0;
	for (int i = 0; i < cn_count; i++)
	{
		listed |= strcmp(cn_list[i], issuer) == 0;
	}
	// once the issuer has accepted OIDs, the certificate must carry one of them
	CERTIFICATEPOLICIES *pols = X509_get_ext_d2i(cert, NID_certificate_policies, NULL, NULL);
	int restricted = 0, matched = 0;
	for (int i = 0; i < oid_count; i++)
	{
		if (strcmp(oid_list[i].cn, issuer) != 0)
		{
			continue;
		}
		restricted = 1;
		for (int j = 0; j < sk_POLICYINFO_num(pols); j++)
		{
			OBJ_obj2txt(oid, sizeof oid, sk_POLICYINFO_value(pols, j)->policyid, 1);
			matched |= strcmp(oid, oid_list[i].oid) == 0;
		}
	}
	CERTIFICATEPOLICIES_free(pols);
	return ok && listed && (!restricted || matched) ? 0 : XC_ETRUST;
}

int xc_sign(X509 *cert, EVP_PKEY *key, const unsigned char *msg, int len, unsigned char **out)
{
	if (cert == NULL || key == NULL)
	{
		return XC_ENOINIT;
	}
	BIO *in = BIO_new_mem_buf(msg, len);
	CMS_ContentInfo *cms = CMS_sign(cert, key, NULL, in, CMS_BINARY | CMS_NOSMIMECAP | (xc_sign_brief ? CMS_NOCERTS : 0));
	int n = cms != NULL ? i2d_CMS_ContentInfo(cms, out) : -1;
	CMS_ContentInfo_free(cms);
	BIO_free(in);
	return n > 0 ? n : XC_ECERT;
}

int xc_verify(const unsigned char *sig, int len, int trust, unsigned char **out)
{
	const unsigned char *p = sig;
	CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, len);
	if (cms == NULL)
	{
		return XC_EFORMAT;
	}
	STACK_OF(X509) *certs = CMS_get1_certs(cms), *extra = sk_X509_new_null();
	if (sk_X509_num(certs) <= 0 && xc_cert != NULL)
	{
		sk_X509_push(extra, xc_cert); // the conf cert stands in for the signer's
	}
	BIO *content = BIO_new(BIO_s_mem());
	int rtn = CMS_verify(cms, extra, NULL, NULL, content, CMS_BINARY | CMS_NO_SIGNER_CERT_VERIFY) > 0 ? 0 : XC_ESIG;
	if (rtn == 0 && trust)
	{
		STACK_OF(X509) *signers = CMS_get0_signers(cms);
		rtn = trusted(sk_X509_value(signers, 0), certs, 0);
		sk_X509_free(signers);
	}
	if (rtn == 0)
	{
		char *data;
		rtn = (int) BIO_get_mem_data(content, &data);
		*out = OPENSSL_malloc(rtn + 1);
		memcpy(*out, data, rtn);
	}
	BIO_free(content);
	sk_X509_free(extra);
	sk_X509_pop_free(certs, X509_free);
	CMS_ContentInfo_free(cms);
	return rtn;
}

static int sign_out(JNIEnv *env, jbyteArray out, jbyteArray jmsg, jint len, int text)
{
	int n;
	unsigned char *msg = xc_bytes(env, jmsg, len, &n), *signed_data = NULL;
	n = xc_sign(xc_cert, xc_key, msg, n, &signed_data);
	free(msg);
	return xc_result(env, out, signed_data, n, text);
}

static int sign_gen_out(JNIEnv *env, jbyteArray out, jbyteArray jmsg, jint len, jbyteArray jcert, jint certlen, jbyteArray jkey, jint keylen, jstring jpass, int text)
{
	int n, cn, kn;
	unsigned char *msg = xc_bytes(env, jmsg, len, &n), *c = xc_bytes(env, jcert, certlen, &cn), *k = xc_bytes(env, jkey, keylen, &kn), *signed_data = NULL;
	char *pass = xc_str(env, jpass);
	X509 *cert = xc_load_cert(c, cn);
	EVP_PKEY *key = xc_load_key(k, kn, pass);
	n = cert != NULL && key != NULL ? xc_sign(cert, key, msg, n, &signed_data) : XC_ECERT;
	X509_free(cert);
	EVP_PKEY_free(key);
	free(msg);
	free(c);
	free(k);
	free(pass);
	return xc_result(env, out, signed_data, n, text);
}

JNIEXPORT jint XCFN(sign)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len)
{
	return sign_out(env, out, msg, len, 0);
}

JNIEXPORT jint XCFN(signText)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len)
{
	return sign_out(env, out, msg, len, 1);
}

JNIEXPORT jint XCFN(signGen)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pass)
{
	return sign_gen_out(env, out, msg, len, cert, certlen, key, keylen, pass, 0);
}

JNIEXPORT jint XCFN(signGenText)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray msg, jint len, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pass)
{
	return sign_gen_out(env, out, msg, len, cert, certlen, key, keylen, pass, 1);
}

static int verify_out(JNIEnv *env, jbyteArray out, jbyteArray jsig, jint len, int trust)
{
	int n;
	unsigned char *sig = xc_bytes(env, jsig, len, &n), *content = NULL;
	n = xc_verify(sig, n, trust, &content);
	free(sig);
	return xc_result(env, out, content, n, 0);
}

JNIEXPORT jint XCFN(verify)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray sig, jint len)
{
	return verify_out(env, out, sig, len, 1);
}

JNIEXPORT jint XCFN(check)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray sig, jint len)
{
	return verify_out(env, out, sig, len, 0);
}

JNIEXPORT jint XCFN(signGetCert)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray jsig, jint len)
{
	int n;
	unsigned char *sig = xc_bytes(env, jsig, len, &n), *der = NULL;
	const unsigned char *p = sig;
	CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, n);
	X509 *signer = NULL;
	if (cms != NULL)
	{
		CMS_set1_signers_certs(cms, NULL, 0);
		CMS_SignerInfo *si = sk_CMS_SignerInfo_value(CMS_get0_SignerInfos(cms), 0);
		if (si != NULL)
		{
			CMS_SignerInfo_get0_algs(si, NULL, &signer, NULL, NULL);
		}
	}
	n = cms == NULL ? XC_EFORMAT : signer == NULL ? XC_ENOCERT : i2d_X509(signer, &der);
	CMS_ContentInfo_free(cms);
	free(sig);
	return xc_result(env, out, der, n, 0);
}

JNIEXPORT void XCFN(signBriefOn)(JNIEnv *env, jclass cls)
{
	xc_sign_brief = 1;
}

JNIEXPORT void XCFN(signBriefOff)(JNIEnv *env, jclass cls)
{
	xc_sign_brief = 0;
}

/* the EnvelopedData for cert as a DER ContentInfo (mode 0) or alone (mode 1) */
static int envelope(const unsigned char *plain, int len, X509 *cert, int mode, unsigned char **out)
{
	STACK_OF(X509) *certs = sk_X509_new_null();
	sk_X509_push(certs, cert);
	BIO *in = BIO_new_mem_buf(plain, len);
	CMS_ContentInfo *cms = CMS_encrypt(certs, in, EVP_aes_128_cbc(), CMS_BINARY);
	int n = cms != NULL ? i2d_CMS_ContentInfo(cms, out) : XC_ECERT;
	CMS_ContentInfo_free(cms);
	BIO_free(in);
	sk_X509_free(certs);
	if (n > 0 && mode == 1)
	{
		// skip the headers of the ContentInfo SEQUENCE, its content type and the [0] around the content
		const unsigned char *p = *out;
		long l;
		int tag, cls;
		ASN1_get_object(&p, &l, &tag, &cls, n);
		ASN1_get_object(&p, &l, &tag, &cls, n - (p - *out));
		p += l;
		ASN1_get_object(&p, &l, &tag, &cls, n - (p - *out));
		n -= (int) (p - *out);
		memmove(*out, p, n);
	}
	return n;
}

static int envenc_out(JNIEnv *env, jbyteArray out, jbyteArray jplain, jint len, jbyteArray jcert, jint certlen, int mode)
{
	int n, cn;
	unsigned char *plain = xc_bytes(env, jplain, len, &n), *c = xc_bytes(env, jcert, certlen, &cn), *enveloped = NULL;
	X509 *cert = xc_load_cert(c, cn);
	n = mode != 0 && mode != 1 ? XC_EFORMAT : cert == NULL ? XC_ECERT : envelope(plain, n, cert, mode, &enveloped);
	X509_free(cert);
	free(plain);
	free(c);
	return xc_result(env, out, enveloped, n, 0);
}

JNIEXPORT jint XCFN(envenc)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray plain, jint len, jbyteArray cert, jint certlen)
{
	return envenc_out(env, out, plain, len, cert, certlen, 0);
}

JNIEXPORT jint XCFN(envencEX)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray plain, jint len, jbyteArray cert, jint certlen, jint mode)
{
	return envenc_out(env, out, plain, len, cert, certlen, mode);
}

/* opens an envelope with the given cert and key (PEM or DER, the conf's when empty) into out */
static int open_envelope(JNIEnv *env, jbyteArray out, jbyteArray jcipher, jint len, const unsigned char *c, int cn, const unsigned char *k, int kn, const char *pass)
{
	int n;
	unsigned char *cipher = xc_bytes(env, jcipher, len, &n);
	const unsigned char *p = cipher;
	X509 *cert = cn > 0 ? xc_load_cert(c, cn) : X509_dup(xc_cert);
	EVP_PKEY *key = kn > 0 ? xc_load_key(k, kn, pass) : xc_key;
	CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, n);
	BIO *plain = BIO_new(BIO_s_mem());
	if (cert == NULL || key == NULL)
	{
		n = (cn > 0 || kn > 0) ? XC_ECERT : XC_ENOINIT;
	}
	else if (cms == NULL)
	{
		n = XC_EFORMAT;
	}
	else if (CMS_decrypt(cms, key, cert, NULL, plain, CMS_BINARY) <= 0)
	{
		n = XC_EDEC;
	}
	else
	{
		char *data;
		n = (int) BIO_get_mem_data(plain, &data);
		n = xc_out(env, out, (unsigned char *) data, n);
	}
	BIO_free(plain);
	CMS_ContentInfo_free(cms);
	X509_free(cert);
	if (key != xc_key)
	{
		EVP_PKEY_free(key);
	}
	free(cipher);
	return n < 0 ? xc_fail(n) : n;
}

static int envdec_out(JNIEnv *env, jbyteArray out, jbyteArray cipher, jint len, jbyteArray jcert, jint certlen, jbyteArray jkey, jint keylen, jstring jpass)
{
	int cn, kn;
	unsigned char *c = xc_bytes(env, jcert, certlen, &cn), *k = xc_bytes(env, jkey, keylen, &kn);
	char *pass = xc_str(env, jpass);
	int n = open_envelope(env, out, cipher, len, c, cn, k, kn, pass);
	free(c);
	free(k);
	free(pass);
	return n;
}

JNIEXPORT jint XCFN(envdec)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray cipher, jint len, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pass)
{
	return envdec_out(env, out, cipher, len, cert, certlen, key, keylen, pass);
}

JNIEXPORT jint XCFN(envdec2)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray cipher, jint len, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pass)
{
	return envdec_out(env, out, cipher, len, cert, certlen, key, keylen, pass);
}

JNIEXPORT jint XCFN(envdec3)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray cipher, jint len, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pass)
{
	return envdec_out(env, out, cipher, len, cert, certlen, key, keylen, pass);
}

JNIEXPORT jint XCFN(envdecE2E)(JNIEnv *env, jclass cls, jlong ctx, jbyteArray out, jbyteArray cipher, jint len, jstring jcertPath, jstring jkeyPath, jstring jpass)
{
	char *certPath = xc_str(env, jcertPath), *keyPath = xc_str(env, jkeyPath), *pass = xc_str(env, jpass);
	int cn = 0, kn = 0;
	unsigned char *c = xc_read_file(certPath, &cn), *k = xc_read_file(keyPath, &kn);
	int n = c == NULL || k == NULL ? xc_fail(XC_ECERT) : open_envelope(env, out, cipher, len, c, cn, k, kn, pass);
	free(c);
	free(k);
	free(certPath);
	free(keyPath);
	free(pass);
	return n;
}

static int cert_info(X509 *x, int type, char *buf, int size)
{
	if (type < 1 || type > 6)
	{
		return XC_EFORMAT;
	}
	BIO *b = BIO_new(BIO_s_mem());
	if (type == 1 || type == 2)
	{
		X509_NAME_print_ex(b, type == 1 ? X509_get_subject_name(x) : X509_get_issuer_name(x), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
	}
	else if (type == 3)
	{
		BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
		char *hex = BN_bn2hex(bn);
		BIO_puts(b, hex);
		OPENSSL_free(hex);
		BN_free(bn);
	}
	else if (type == 4 || type == 5)
	{
		const ASN1_TIME *t = type == 4 ? X509_get0_notBefore(x) : X509_get0_notAfter(x);
		int skip = ASN1_STRING_type(t) == V_ASN1_GENERALIZEDTIME ? 2 : 0;
		BIO_write(b, ASN1_STRING_get0_data(t) + skip, ASN1_STRING_length(t) - skip);
	}
	else if (type == 6)
	{
		CERTIFICATEPOLICIES *pols = X509_get_ext_d2i(x, NID_certificate_policies, NULL, NULL);
		char oid[128];
		for (int i = 0; i < sk_POLICYINFO_num(pols); i++)
		{
			OBJ_obj2txt(oid, sizeof oid, sk_POLICYINFO_value(pols, i)->policyid, 1);
			BIO_printf(b, i > 0 ? ",%s" : "%s", oid);
		}
		CERTIFICATEPOLICIES_free(pols);
	}
	int n = BIO_read(b, buf, size);
	BIO_free(b);
	return n > 0 ? n : 0;
}

JNIEXPORT jint XCFN(getCertInfo)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray jcert, jint len, jint type, jint confirm)
{
	int n;
	unsigned char *c = xc_bytes(env, jcert, len, &n);
	char info[4096];
	X509 *x = xc_load_cert(c, n);
	n = x == NULL ? XC_ECERT : 0;
	if (n == 0 && confirm != 0)
	{
		n = trusted(x, NULL, 0);
	}
	if (n == 0)
	{
		n = cert_info(x, type, info, sizeof info);
	}
	if (n >= 0)
	{
		n = xc_out(env, out, (unsigned char *) info, n);
	}
	X509_free(x);
	free(c);
	return n < 0 ? xc_fail(n) : n;
}

JNIEXPORT jint XCFN(validateChain)(JNIEnv *env, jclass cls, jbyteArray jcert, jint tcc, jint flag)
{
	int n;
	unsigned char *c = xc_bytes(env, jcert, (*env)->GetArrayLength(env, jcert), &n);
	STACK_OF(X509) *certs = sk_X509_new_null();
	BIO *b = BIO_new_mem_buf(c, n);
	const unsigned char *p = c;
	int pem = n > 5 && memcmp(c, "-----", 5) == 0;
	X509 *x = NULL;
	while (sk_X509_num(certs) < tcc && (x = pem ? PEM_read_bio_X509(b, NULL, NULL, NULL) : d2i_X509(NULL, &p, n - (p - c))) != NULL)
	{
		sk_X509_push(certs, x);
	}
	int rtn = tcc <= 0 || sk_X509_num(certs) < tcc ? XC_EFORMAT : 0;
	if (rtn == 0)
	{
		X509 *first = sk_X509_shift(certs);
		rtn = trusted(first, certs, flag == 1);
		X509_free(first);
	}
	sk_X509_pop_free(certs, X509_free);
	BIO_free(b);
	free(c);
	return rtn < 0 ? xc_fail(rtn) : rtn;
}

/* the subject CN of the n-th conf CA into buf: 0, or XC_EFORMAT out of range */
static int ca_cn(int n, char *buf, int size)
{
	if (n < 0 || n >= sk_X509_num(xc_cas))
	{
		return XC_EFORMAT;
	}
	name_cn(X509_get_subject_name(sk_X509_value(xc_cas, n)), buf, size);
	return 0;
}

static int add_cn(const char *cn)
{
	for (int i = 0; i < cn_count; i++)
	{
		if (strcmp(cn_list[i], cn) == 0)
		{
			return cn_count;
		}
	}
	if (cn_count == 64)
	{
		return xc_fail(XC_EBUF);
	}
	cn_list[cn_count++] = strdup(cn);
	return cn_count;
}

static int del_cn(const char *cn)
{
	for (int i = 0; i < cn_count; i++)
	{
		if (strcmp(cn_list[i], cn) == 0)
		{
			free(cn_list[i]);
			cn_list[i] = cn_list[--cn_count];
			return cn_count;
		}
	}
	return xc_fail(XC_ENOENT);
}

static int add_oid(const char *cn, const char *oid)
{
	if (oid_count == 64)
	{
		return xc_fail(XC_EBUF);
	}
	oid_list[oid_count].cn = strdup(cn);
	oid_list[oid_count++].oid = strdup(oid);
	return oid_count;
}

static int del_oid(const char *cn, const char *oid)
{
	for (int i = 0; i < oid_count; i++)
	{
		if (strcmp(oid_list[i].cn, cn) == 0 && strcmp(oid_list[i].oid, oid) == 0)
		{
			free(oid_list[i].cn);
			free(oid_list[i].oid);
			oid_list[i] = oid_list[--oid_count];
			return oid_count;
		}
	}
	return xc_fail(XC_ENOENT);
}

/* the bytes of a Java array as a malloc'd C string */
static char *text_of(JNIEnv *env, jbyteArray a)
{
	int n;
	return (char *) xc_bytes(env, a, (*env)->GetArrayLength(env, a), &n);
}

static int del_ca(const char *cn)
{
	char name[256];
	for (int i = 0; i < sk_X509_num(xc_cas); i++)
	{
		name_cn(X509_get_subject_name(sk_X509_value(xc_cas, i)), name, sizeof name);
		if (strcmp(name, cn) == 0)
		{
			X509_free(sk_X509_delete(xc_cas, i));
			return sk_X509_num(xc_cas);
		}
	}
	return xc_fail(XC_ENOENT);
}

JNIEXPORT jint XCFN(addCn)(JNIEnv *env, jclass cls, jbyteArray jcn)
{
	char *cn = text_of(env, jcn);
	int rtn = add_cn(cn);
	free(cn);
	return rtn;
}

JNIEXPORT jint XCFN(delCn)(JNIEnv *env, jclass cls, jbyteArray jcn)
{
	char *cn = text_of(env, jcn);
	int rtn = del_cn(cn);
	free(cn);
	return rtn;
}

JNIEXPORT jint XCFN(delCa)(JNIEnv *env, jclass cls, jbyteArray jcn)
{
	char *cn = text_of(env, jcn);
	int rtn = del_ca(cn);
	free(cn);
	return rtn;
}

static int oid_change(JNIEnv *env, const char *cn, jbyteArray joid, int add)
{
	char *oid = text_of(env, joid);
	int rtn = add ? add_oid(cn, oid) : del_oid(cn, oid);
	free(oid);
	return rtn;
}

JNIEXPORT jint XCFN(addOid)(JNIEnv *env, jclass cls, jbyteArray jcn, jbyteArray oid)
{
	char *cn = text_of(env, jcn);
	int rtn = oid_change(env, cn, oid, 1);
	free(cn);
	return rtn;
}

JNIEXPORT jint XCFN(delOid)(JNIEnv *env, jclass cls, jbyteArray jcn, jbyteArray oid)
{
	char *cn = text_of(env, jcn);
	int rtn = oid_change(env, cn, oid, 0);
	free(cn);
	return rtn;
}

JNIEXPORT jint XCFN(addCnConst)(JNIEnv *env, jclass cls, jint n)
{
	char cn[256];
	return ca_cn(n, cn, sizeof cn) < 0 ? xc_fail(XC_EFORMAT) : add_cn(cn);
}

JNIEXPORT jint XCFN(delCnConst)(JNIEnv *env, jclass cls, jint n)
{
	char cn[256];
	return ca_cn(n, cn, sizeof cn) < 0 ? xc_fail(XC_EFORMAT) : del_cn(cn);
}

JNIEXPORT jint XCFN(addOidConst)(JNIEnv *env, jclass cls, jint n, jbyteArray oid)
{
	char cn[256];
	return ca_cn(n, cn, sizeof cn) < 0 ? xc_fail(XC_EFORMAT) : oid_change(env, cn, oid, 1);
}

JNIEXPORT jint XCFN(delOidConst)(JNIEnv *env, jclass cls, jint n, jbyteArray oid)
{
	char cn[256];
	return ca_cn(n, cn, sizeof cn) < 0 ? xc_fail(XC_EFORMAT) : oid_change(env, cn, oid, 0);
}
