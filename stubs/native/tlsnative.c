/* Stand-in for the VPN client's native library: plain payload exchange, TLS (OpenSSL) to the VPN
   server, certificate check against the PEM file named by $TLSVPN_TRUST (host name not checked),
   a packet pump between the tun fd and the TLS connection (2-byte big-endian length + IPv4
   packet per frame), one-shot TLS requests on a given socket, and a key derivation (SHA-256). */
#include <jni.h>
#include <openssl/ssl.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <ctype.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_cyvetor_tlstunnel_servico_CYVETOR_##name
#define WAIT_MS 10000
#define REPLY 16384

/* The tunnel: its socket, its TLS session (guarded by mu, which vpnIo holds while it runs). */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int vfd = -1;
static SSL *vssl;
static int stop;
/* The CYVETOR whose tunnel it is: a pararIo() of an earlier one doesn't stop it. */
static pthread_mutex_t own_mu = PTHREAD_MUTEX_INITIALIZER;
static jobject owner;
static unsigned char from_tls[65540], to_tls[65540];

static int readable(int fd, int ms) {
    struct pollfd p = { fd, POLLIN, 0 };
    return poll(&p, 1, ms) > 0;
}

/* Writes s plain and reads the reply: one read plus whatever is immediately available. */
static int plain_xchg(int fd, const char *s, char *out, int cap) {
    size_t len = strlen(s);
    ssize_t r;
    int n = 0;
    while (len > 0) {
        if ((r = send(fd, s, len, MSG_NOSIGNAL)) <= 0) return -1;
        s += r;
        len -= r;
    }
    if (!readable(fd, WAIT_MS)) return -1;
    while (n < cap - 1 && (n == 0 || readable(fd, 0)) && (r = recv(fd, out + n, cap - 1 - n, 0)) > 0) n += r;
    out[n] = 0;
    return n > 0 ? n : -1;
}

/* TLS client on fd; the handshake does not depend on the certificate, see cert_ok(). */
static SSL *tls_open(int fd, const char *sni) {
    SSL_CTX *ctx = SSL_CTX_new(TLS_client_method());
    const char *trust = getenv("TLSVPN_TRUST");
    struct timeval tv = { WAIT_MS / 1000, 0 };
    SSL *ssl;
    if (!ctx) return NULL;
    SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
    if (trust) SSL_CTX_load_verify_locations(ctx, trust, NULL);
    ssl = SSL_new(ctx);
    SSL_CTX_free(ctx);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (ssl && SSL_set_fd(ssl, fd) && (!sni || !*sni || SSL_set_tlsext_host_name(ssl, sni))
        && SSL_connect(ssl) == 1) return ssl;
    SSL_free(ssl);
    return NULL;
}

static int cert_ok(SSL *ssl) {
    return ssl && SSL_get0_peer_certificate(ssl) && SSL_get_verify_result(ssl) == X509_V_OK;
}

static int tls_xchg(SSL *ssl, const char *s, char *out, int cap) {
    int n = (int)strlen(s);
    if (n > 0 && SSL_write(ssl, s, n) != n) return -1;
    if ((n = SSL_read(ssl, out, cap - 1)) <= 0) return -1;
    out[n] = 0;
    return n;
}

static int blank(const char *s) {
    while (*s && isspace((unsigned char)*s)) s++;
    return !*s;
}

FN(void, setVpnSockFd)(JNIEnv *e, jobject o, jint fd) {
    __atomic_store_n(&stop, 1, __ATOMIC_SEQ_CST); /* ends a pump still running on an old session */
    pthread_mutex_lock(&mu);
    SSL_free(vssl);
    vssl = NULL;
    vfd = fd;
    pthread_mutex_lock(&own_mu);
    if (owner) (*e)->DeleteGlobalRef(e, owner);
    owner = (*e)->NewGlobalRef(e, o);
    pthread_mutex_unlock(&own_mu);
    __atomic_store_n(&stop, 0, __ATOMIC_SEQ_CST);
    pthread_mutex_unlock(&mu);
}

FN(jstring, sendGRVpnSock)(JNIEnv *e, jobject o, jstring data, jint timeOut) {
    char out[REPLY];
    const char *s = (*e)->GetStringUTFChars(e, data, NULL);
    int n;
    pthread_mutex_lock(&mu);
    n = vssl ? tls_xchg(vssl, s, out, sizeof out) : plain_xchg(vfd, s, out, sizeof out);
    pthread_mutex_unlock(&mu);
    (*e)->ReleaseStringUTFChars(e, data, s);
    return (*e)->NewStringUTF(e, n > 0 ? out : "");
}

FN(jint, connTLSforVpn)(JNIEnv *e, jobject o, jstring host) {
    const char *h = (*e)->GetStringUTFChars(e, host, NULL);
    int ok;
    pthread_mutex_lock(&mu);
    SSL_free(vssl);
    vssl = vfd >= 0 ? tls_open(vfd, h) : NULL;
    ok = vssl != NULL;
    pthread_mutex_unlock(&mu);
    (*e)->ReleaseStringUTFChars(e, host, h);
    return ok;
}

FN(jboolean, verifyCertificate)(JNIEnv *e, jobject o) {
    int ok;
    pthread_mutex_lock(&mu);
    ok = cert_ok(vssl);
    pthread_mutex_unlock(&mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The pump forwards whole packets and has no use for the client's address. */
FN(void, setVpnClIp)(JNIEnv *e, jobject o, jstring ip) {}

FN(void, vpnIo)(JNIEnv *e, jobject o, jint tun, jint pcInterno) {
    int have = 0, len, r;
    SSL *ssl;
    pthread_mutex_lock(&mu);
    if ((ssl = vssl)) SSL_clear_mode(ssl, SSL_MODE_AUTO_RETRY); /* so SSL_read never waits for more records */
    while (ssl && !__atomic_load_n(&stop, __ATOMIC_SEQ_CST)) {
        struct pollfd p[2] = { { tun, POLLIN, 0 }, { vfd, POLLIN, 0 } };
        int pending = SSL_has_pending(ssl);
        if (poll(p, 2, pending ? 0 : 150) < 0 && errno != EINTR) break;
        if (p[0].revents) {
            ssize_t got = read(tun, to_tls + 2, 65535);
            if (got == 0 || (got < 0 && errno != EAGAIN && errno != EINTR)) break;
            if (got > 0) {
                to_tls[0] = got >> 8;
                to_tls[1] = got & 255;
                if (SSL_write(ssl, to_tls, got + 2) <= 0) break;
            }
        }
        if (!pending && !p[1].revents) continue;
        if ((r = SSL_read(ssl, from_tls + have, sizeof from_tls - have)) <= 0) {
            r = SSL_get_error(ssl, r);
            if (r != SSL_ERROR_WANT_READ && r != SSL_ERROR_WANT_WRITE) break;
            continue;
        }
        for (have += r; have >= 2 && have >= 2 + (len = from_tls[0] << 8 | from_tls[1]); ) {
            if (len > 0 && write(tun, from_tls + 2, len) < 0 && errno != EAGAIN && errno != EINTR && errno != ENOBUFS)
                goto done;
            have -= 2 + len;
            memmove(from_tls, from_tls + 2 + len, have);
        }
    }
done:
    pthread_mutex_unlock(&mu);
}

FN(void, pararIo)(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&own_mu);
    if (!owner || (*e)->IsSameObject(e, o, owner)) __atomic_store_n(&stop, 1, __ATOMIC_SEQ_CST);
    pthread_mutex_unlock(&own_mu);
}

FN(jstring, getpn)(JNIEnv *e, jobject o, jint ind) {
    return (*e)->NewStringUTF(e, "");
}

/* Lowercase hex of the first 16 bytes of SHA-256(s): 32 characters. */
FN(jstring, pgc)(JNIEnv *e, jobject o, jstring payload) {
    const char *s = (*e)->GetStringUTFChars(e, payload, NULL);
    unsigned char md[EVP_MAX_MD_SIZE];
    char hex[33];
    int i;
    EVP_Digest(s, strlen(s), md, NULL, EVP_sha256(), NULL);
    (*e)->ReleaseStringUTFChars(e, payload, s);
    for (i = 0; i < 16; i++) snprintf(hex + 2 * i, 3, "%02x", md[i]);
    return (*e)->NewStringUTF(e, hex);
}

/* A whole exchange on fd with local state only: payload parts, TLS, certificate check, one request. */
FN(jstring, sendGRHTLS)(JNIEnv *e, jobject o, jint fd, jstring data, jint mtd, jstring pld, jstring snih) {
    const char *d = (*e)->GetStringUTFChars(e, data, NULL);
    const char *p = (*e)->GetStringUTFChars(e, pld, NULL);
    const char *h = (*e)->GetStringUTFChars(e, snih, NULL);
    char out[REPLY], *parts = strdup(p), *cur, *next;
    int n = 1;
    SSL *ssl = NULL;
    if ((mtd == 1 || mtd == 3) && !blank(p))
        for (cur = parts; n > 0 && cur; cur = next) {
            if ((next = strstr(cur, "[split]"))) {
                *next = 0;
                next += 7;
            }
            if (!blank(cur)) n = plain_xchg(fd, cur, out, sizeof out);
        }
    if (n > 0) ssl = tls_open(fd, (mtd == 2 || mtd == 3) && !blank(h) ? h : NULL);
    n = cert_ok(ssl) ? tls_xchg(ssl, d, out, sizeof out) : -1;
    SSL_free(ssl);
    free(parts);
    (*e)->ReleaseStringUTFChars(e, data, d);
    (*e)->ReleaseStringUTFChars(e, pld, p);
    (*e)->ReleaseStringUTFChars(e, snih, h);
    return (*e)->NewStringUTF(e, n > 0 ? out : "");
}
