/*
 * Stand-in for the vendor's native security library behind XC_v3_Native (libxc3), written on
 * OpenSSL's libcrypto. Diagnostics: hex dumps, the trace log, error and status lines.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include "xc3.h"

static char *trace_names[64];
static int trace_depth = 0;

/* a hex dump, 16 bytes a line: offset, hex, printable characters; a title line first if given */
static void dump(FILE *f, const char *title, const unsigned char *p, int n)
{
	if (title != NULL)
	{
		fprintf(f, "%s\n", title);
	}
	for (int i = 0; i < n; i += 16)
	{
		fprintf(f, "%08X ", i);
		for (int j = i; j < i + 16; j++)
		{
			fprintf(f, j < n ? " %02X" : "   ", p[j < n ? j : 0]);
		}
		fprintf(f, "  ");
		for (int j = i; j < i + 16 && j < n; j++)
		{
			fputc(isprint(p[j]) ? p[j] : '.', f);
		}
		fputc('\n', f);
	}
	fflush(f);
}

static void dump_java(JNIEnv *env, FILE *f, jstring jtitle, jbyteArray jmsg, jint len)
{
	int n;
	unsigned char *msg = xc_bytes(env, jmsg, len, &n);
	char *title = xc_str(env, jtitle);
	dump(f, title, msg, n);
	free(title);
	free(msg);
}

JNIEXPORT void XCFN(binout)(JNIEnv *env, jclass cls, jbyteArray msg, jint len)
{
	dump_java(env, stdout, NULL, msg, len);
}

JNIEXPORT void XCFN(binoutTitle)(JNIEnv *env, jclass cls, jstring title, jbyteArray msg, jint len)
{
	dump_java(env, stdout, title, msg, len);
}

JNIEXPORT void XCFN(fbinOut)(JNIEnv *env, jclass cls, jstring title, jbyteArray msg, jint len)
{
	FILE *f = fopen(xc_logpath, "a");
	if (f != NULL)
	{
		dump_java(env, f, title, msg, len);
		fclose(f);
	}
}

static void trace_line(const char *arrow, const char *name)
{
	FILE *f = fopen(xc_logpath, "a");
	if (f != NULL)
	{
		fprintf(f, "%*s%s %s\n", 2 * trace_depth, "", arrow, name);
		fclose(f);
	}
}

JNIEXPORT void XCFN(tracein)(JNIEnv *env, jclass cls, jstring jname)
{
	char *name = xc_str(env, jname);
	trace_line("->", name != NULL ? name : "");
	if (trace_depth < 64)
	{
		trace_names[trace_depth++] = name;
	}
	else
	{
		free(name);
	}
}

JNIEXPORT void XCFN(traceout)(JNIEnv *env, jclass cls)
{
	if (trace_depth > 0)
	{
		char *name = trace_names[--trace_depth];
		trace_line("<-", name != NULL ? name : "");
		free(name);
	}
}

JNIEXPORT void XCFN(error)(JNIEnv *env, jclass cls, jstring jparam, jint len)
{
	char *param = xc_str(env, jparam);
	if (param != NULL && len > 0)
	{
		fprintf(stderr, "%s: ", param);
	}
	fprintf(stderr, "%d %s\n", xc_last_error(), xc_message(xc_last_error()));
	fflush(stderr);
	free(param);
}

static const char *on_off(int on)
{
	return on ? "on" : "off";
}

JNIEXPORT void XCFN(xcStatus)(JNIEnv *env, jclass cls, jlong ctx, jstring jproto)
{
	char *proto = xc_str(env, jproto);
	xc_ctx *c = CTX(ctx);
	printf("%s: key %s, sid '%.*s', sent %u, received %u, cipher %d, mac %d, pad %d, sman %s, seqCheck %s, signBrief %s\n",
		proto != NULL ? proto : "", c != NULL && c->haskey ? "yes" : "no", c != NULL ? c->sidlen : 0, c != NULL ? (char *) c->sid : "",
		c != NULL ? c->sendseq : 0, c != NULL ? c->recvseq : 0, xc_cipher_alg, xc_mac_alg, xc_pad_mode,
		on_off(xc_sman), on_off(xc_seq_check), on_off(xc_sign_brief));
	fflush(stdout);
	free(proto);
}

JNIEXPORT void XCFN(xcVersion)(JNIEnv *env, jclass cls, jstring jproto)
{
	char *proto = xc_str(env, jproto);
	printf("%s: xc3 stand-in 1.0, %s\n", proto != NULL ? proto : "", OpenSSL_version(OPENSSL_VERSION));
	fflush(stdout);
	free(proto);
}
