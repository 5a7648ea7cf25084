// Stand-in for the VPN servers: answers plain payload parts, speaks TLS with a self-signed
// certificate, answers account time / online / renewal queries and log-ins, and in a tunnel
// answers ICMP echo requests. Each server is told apart by the local address it was reached on.
package com.cyvetor.tlstunnel.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlin.concurrent.thread

class VpnServerStandIn(private val port: Int, private val initialMinutes: Int = 125, val renewalMinutes: Int = 120) {
    @Volatile var trusted = true
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val payloads: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    val requests: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    val sniNames: MutableList<String> = CopyOnWriteArrayList()
    val echoReplies: MutableList<ByteArray> = CopyOnWriteArrayList()

    private val expiry = ConcurrentHashMap<Pair<String, String>, Long>()
    private val load = ConcurrentHashMap<String, Int>()
    private val open = ConcurrentHashMap<String, AtomicInteger>()
    private val tunnels: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val nextIp = AtomicInteger()
    private val dir = File("stubs/server")
    private val contexts = jdkFirst {
        mapOf(true to context("server"), false to context("untrusted")).also { it.getValue(true).socketFactory.createSocket().close() }
    }

    fun start(): VpnServerStandIn {
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("0.0.0.0", port)) }
        thread(isDaemon = true, name = "vpn-stand-in:$port") {
            while (true) {
                val s = ss.accept()
                thread(isDaemon = true) {
                    try { serve(s) } catch (_: Exception) { } finally { s.close() }
                }
            }
        }
        return this
    }

    fun minutesLeft(server: String, id: String): Int {
        val ms = expiry.computeIfAbsent(server to id) { now() + initialMinutes * 60_000L } - now()
        return if (ms <= 0) 0 else ((ms + 59_999) / 60_000).toInt()
    }

    fun setMinutes(server: String, id: String, minutes: Int) { expiry[server to id] = now() + minutes * 60_000L }

    fun addLoad(server: String, tunnels: Int) { load.merge(server, tunnels, Int::plus) }

    fun tunnelsOpen(server: String): Int = (open[server]?.get() ?: 0) + (load[server] ?: 0)

    fun dropAll() { tunnels.forEach { it.close() } }

    private fun now() = System.currentTimeMillis()

    // The JDK's TLS sets itself up once, looking up EC parameters by name, which Conscrypt (first provider
    // under Robolectric) cannot serve for every curve: it does so here, with the JDK's providers first, and
    // later handshakes keep to the one group that Conscrypt serves.
    private fun <T> jdkFirst(block: () -> T): T = synchronized(Security::class.java) {
        System.setProperty("jdk.tls.namedGroups", "secp256r1")
        val others = Security.getProviders().takeWhile { it.name != "SUN" }
        others.forEach { Security.removeProvider(it.name) }
        try { block() } finally { others.forEachIndexed { i, p -> Security.insertProviderAt(p, i + 1) } }
    }

    private fun context(name: String): SSLContext {
        fun der(file: String) = Base64.getMimeDecoder().decode(File(dir, file).readText().replace(Regex("-----[^-]+-----"), ""))
        val cert = CertificateFactory.getInstance("X.509", "SUN").generateCertificate(ByteArrayInputStream(der("$name.pem")))
        val key = KeyFactory.getInstance("EC", "SunEC").generatePrivate(PKCS8EncodedKeySpec(der("$name.key")))
        val pass = "x".toCharArray()
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setKeyEntry("k", key, pass, arrayOf(cert)) }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass) }.keyManagers
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys, arrayOf<TrustManager>(), null) }
    }

    private fun serve(s: Socket) {
        val server = s.localAddress.hostAddress
        if (server in down) return
        val plainIn = s.getInputStream()
        while (true) {
            val first = plainIn.read()
            if (first < 0) return
            if (first == 0x16) break
            val part = ByteArrayOutputStream().apply { write(first) }
            while (plainIn.available() > 0) ByteArray(plainIn.available()).let { part.write(it, 0, plainIn.read(it)) }
            payloads += server to part.toString(Charsets.ISO_8859_1)
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        }
        val factory = contexts.getValue(trusted).socketFactory
        s.soTimeout = 10_000
        val tls = (factory.createSocket(s, ByteArrayInputStream(byteArrayOf(0x16)), true) as SSLSocket).apply { startHandshake() }
        s.soTimeout = 0
        sniNames += ((tls.session as ExtendedSSLSession).requestedServerNames.firstOrNull() as? SNIHostName)?.asciiName ?: ""
        val input = tls.inputStream
        val out = tls.outputStream
        fun reply(text: String) = out.run { write(text.toByteArray()); flush() }
        val buf = ByteArray(4096)
        val n = input.read(buf)
        if (n <= 0) return
        val req = String(buf, 0, n, Charsets.UTF_8)
        requests += server to req
        val f = req.split(":")
        fun emptyFrom(i: Int) = f.drop(i).all { it.isEmpty() }
        val query = f.size == 7 && f[1].isNotEmpty() && f[2] == "135" && f[3].isNotEmpty() && emptyFrom(4)
        val user = f.size == 7 && f[0].isNotEmpty() && f[1].isNotEmpty()
        when {
            query && f[0] == "TLSATIME" ->
                reply("STATUS:${minutesLeft(server, f[1])}:$renewalMinutes:${tunnelsOpen(server)}")
            query && f[0] == "TLSUONLINE" ->
                reply("ONLINE ${tunnelsOpen(server)} ${minutesLeft(server, f[1])} $renewalMinutes $server")
            user && f[2] == "135" && emptyFrom(3) -> {
                expiry.compute(server to f[0]) { _, e -> maxOf(e ?: (now() + initialMinutes * 60_000L), now()) + renewalMinutes * 60_000L }
                reply("ACTVS:${minutesLeft(server, f[0])}")
            }
            user && emptyFrom(2) -> {
                val left = minutesLeft(server, f[0])
                val ip = "10.9.0.${nextIp.getAndIncrement() % 250 + 2}"
                reply(if (left > 0) "AUTHOK $ip $left" else "EXPIRADO $ip")
                tunnel(s, server, DataInputStream(input), out)
            }
            else -> reply("AUTHFAIL")
        }
    }

    private fun tunnel(s: Socket, server: String, input: DataInputStream, out: java.io.OutputStream) {
        tunnels += s
        val count = open.computeIfAbsent(server) { AtomicInteger() }.apply { incrementAndGet() }
        try {
            while (true) {
                val packet = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                val r = echoReply(packet) ?: continue
                echoReplies += r
                out.write(byteArrayOf((r.size shr 8).toByte(), r.size.toByte()) + r)
                out.flush()
            }
        } finally {
            tunnels -= s
            count.decrementAndGet()
        }
    }

    private fun echoReply(p: ByteArray): ByteArray? {
        if (p.size < 20 || p[0].toInt() shr 4 != 4 || p[9].toInt() != 1) return null
        val ihl = (p[0].toInt() and 15) * 4
        val total = minOf(p.size, (p[2].toInt() and 255) shl 8 or (p[3].toInt() and 255))
        if (ihl < 20 || total < ihl + 8 || p[ihl].toInt() != 8) return null
        val r = p.copyOf(total)
        p.copyInto(r, 12, 16, 20)
        p.copyInto(r, 16, 12, 16)
        r[ihl] = 0
        checksum(r, ihl, total, ihl + 2)
        checksum(r, 0, ihl, 10)
        return r
    }

    private fun checksum(b: ByteArray, from: Int, to: Int, at: Int) {
        b[at] = 0
        b[at + 1] = 0
        var sum = 0L
        for (i in from until to step 2) sum += (b[i].toInt() and 255 shl 8) + (if (i + 1 < to) b[i + 1].toInt() and 255 else 0)
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        b[at] = (sum.inv() shr 8).toByte()
        b[at + 1] = sum.inv().toByte()
    }
}
