/*
 * Runs a VPN session on a worker thread. loadConfig reads connection settings from shared
 * preferences, where an encrypted entry can override them. connectVpn then opens a TCP socket, can
 * send payload fragments, and performs the TLS handshake and authentication through native calls.
 * After that it builds the tun interface and passes it to native I/O. When no server is chosen,
 * the GetStatus service starts one ServerProbe thread per server, and StatusReceiver keeps the
 * lowest-scoring reply as host and serverIndex. run repeats connect-and-close while reconnection
 * is enabled and the shared status.ac flag is false.
 */
package com.cyvetor.tlstunnel.servico

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.dialogs.Renew
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/**
 * Both constructor values are nullable: run does nothing without vpnService, and ServerProbe
 * builds a CYVETOR(null, null) only to reach the native pgc and sendGRHTLS functions.
 */
class CYVETOR(private var vpnService: ServicoVpn? = null, private val notificationBuilder: NotificationCompat.Builder? = null) : Thread() {
    /**
     * Index into R.array.metodos: methods 1 and 3 send the payload before TLS, and methods 2 and 3
     * use the SNI setting as the TLS server name.
     */
    private var method:Int = 0
    private lateinit var host:String
    /**
     * Text of the chosen R.array.portas entry after its first two characters; connectVpn parses it
     * with toInt, so the rest must be digits.
     */
    private var port:String = ""
    private var payloadConfig:String = ""
    private var sniConfig:String = ""
    private var silentDetection:Boolean = false
    private var autoReconnect:Boolean = true
    private var encryptDns:Boolean = true
    private var dnsPrimary:String = ""
    private var dnsSecondary:String = ""
    /**
     * connDescriptor wraps tcpSocket for the native side, and tunDescriptor is the interface
     * returned by establish; closeDescriptors closes both after each attempt.
     */
    private var connDescriptor: ParcelFileDescriptor? = null
    private var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Set when server probing starts; StatusReceiver adds four times the elapsed milliseconds to
     * each reply's score, so late replies rank worse.
     */
    private var startTime:Long = 0
    private lateinit var preferences:SharedPreferences
    private var statusReceiver = StatusReceiver()
    private var notificationThread: IconAnimator? = null
    /**
     * Cleared only by stopTunnel; once false, appendLog and the notification helpers do nothing.
     */
    private var show = true
    private var serverIndex:Int = 0
    /**
     * Replaced with a fresh Socket on every attempt, because closeDescriptors closes the previous
     * one.
     */
    private var tcpSocket: Socket = Socket()
    // Base64 of the cipher transformation name
    private val encodedTransform = "QUVTL0dDTS9Ob1BhZGRpbmcK".toByteArray()
    // Base64 of the value handed to pgc() to obtain the key
    private val encodedKeySeed = "cGVjaHBhZGVhY29jcmlkYQo=".toByteArray()
    // Base64 of the preference key holding the encrypted config
    private val encodedCfgKey = "Y3J5cHRvY29uZmlnCg==".toByteArray()

    /**
     * Native functions used by connectVpn; setVpnSockFd is called with the connection descriptor
     * before sendGRVpnSock, connTLSforVpn and verifyCertificate.
     */
    @Suppress("unused")
    private external fun setVpnSockFd(sockFd:Int)
    @Suppress("unused")
    private external fun sendGRVpnSock(data:String, timeOut:Int):String
    @Suppress("unused")
    private external fun verifyCertificate():Boolean
    @Suppress("unused")
    private external fun connTLSforVpn(host:String):Int
    @Suppress("unused")
    private external fun setVpnClIp(vpnIp:String)
    /**
     * Last call of a successful attempt; pcInterno is 1 when the pcinterna preference is on, and
     * the attempt only moves on to the connection-lost step after this returns.
     */
    @Suppress("unused")
    private external fun vpnIo(tunFd:Int, pcInterno:Int)
    /**
     * Called first by closeDescriptors, before any descriptor is closed.
     */
    @Suppress("unused")
    private external fun pararIo()

    /**
     * The shared status.rcstarted flag makes the library load at most once per process, although
     * ServerProbe constructs extra instances.
     */
    init {
        if (!status.rcstarted){
            status.rcstarted = true
            System.loadLibrary("")
        }
    }

    @Suppress("unused")
    external fun getpn(ind:Int):String
    @Suppress("unused")
    external fun osslv():String
    /**
     * loadConfig passes the decoded seed field to pgc and uses the returned string's bytes as the
     * decryption key.
     */
    @Suppress("unused")
    external fun pgc(payload:String):String
    @Suppress("unused")
    external fun sendGRHTLS(sockFd:Int, data:String, mtd:Int, pld:String, snih:String): String

    /**
     * firstAttempt forces one attempt even when auto-reconnect is off; stopTunnel clears both
     * flags, so the loop ends after the current attempt.
     */
    override fun run() {
        if (vpnService != null){
            loadConfig()
            // The animator runs while connecting and is interrupted once the tun interface is up.
            notificationThread = IconAnimator(vpnService!!, notificationBuilder!!)
            notificationThread!!.start()
            while ((autoReconnect || firstAttempt) && !status.ac) {
                connectVpn()
                closeDescriptors()
            }
            stopTunnel()
        }
    }

    /**
     * Expands placeholders for the outer host and port. [crlf], [cr], [lf], [host], [port],
     * [host_port], [protocol], [method] and [ua] match case-insensitively; the other markers are
     * case-sensitive. Both split markers become [split], which connectVpn cuts on. Example with
     * host a.b and port 443: "[method] / [protocol][crlf]Host: [host_port][crlf][crlf]" gives "GET
     * / HTTP/1.1\r\nHost: a.b:443\r\n\r\n".
     */
    private fun formatPayload(pp:String):String{
        var fp = pp.replace("[crlf]", "\r\n", true).replace("[cr]", "\r", true).replace("[lf]", "\n", true)
        fp = fp.replace("[host]", host, true)
        fp = fp.replace("[port]", port, true)
        fp = fp.replace("[host_port]", "$host:$port", true)
        fp = fp.replace("[protocol]", "HTTP/1.1", true)
        fp = fp.replace("[method]", "GET", true)
        fp = fp.replace("[ua]", "TLS Tunnel v1.6.8", true)
        fp = fp.replace("[delay_split]", "[split]")
        fp = fp.replace("[instant_split]", "[split]")
        fp = fp.replace("[raw]", "CONNECT $host:$port HTTP/1.1\n\n")
        fp = fp.replace("[netdata]", "CONNECT $host:$port HTTP/1.1\n\n")
        // Turns the two-character sequences backslash-n and backslash-r typed into settings into
        // real control characters.
        @Suppress("KotlinConstantConditions")
        fp = fp.replace("\\n", "\n")
        @Suppress("KotlinConstantConditions")
        fp = fp.replace("\\r", "\r")
        return fp
    }

    /**
     * Reposts foreground notification 1, the same id IconAnimator uses, so the latest call sets
     * the visible text and icon.
     */
    private fun updateNotification(note:String){
        if (show) vpnService!!.startForeground(1, notificationBuilder!!.setContentText(note).build())
    }

    private fun showConnectedNotification(vpnIp:String, pn:String) {
        if (show) {
            notificationBuilder!!.setSmallIcon(R.drawable.conectado)
            updateNotification("${getString2(R.string.conectado)} - $vpnIp [${pn}]")
        }
    }

    /**
     * Plain preferences are read first, and the encrypted entry read at the end can replace
     * method, payload and SNI.
     */
    private fun loadConfig(){
        preferences = PreferenceManager.getDefaultSharedPreferences(vpnService?.applicationContext)
        silentDetection = preferences.getBoolean("pcinterna", false)
        autoReconnect = preferences.getBoolean("autoreconnect", true)
        encryptDns = preferences.getBoolean("encdns", true)
        dnsPrimary = preferences.getString("dnsP", "8.8.8.8")!!
        dnsSecondary = preferences.getString("dnsS", "8.8.4.4")!!

        // Only the upper bound is checked: an index past the end of R.array.metodos falls back to
        // 0.
        method = if (preferences.getInt("metodo", 0) < vpnService!!.resources.getStringArray(R.array.metodos).size)
            preferences.getInt("metodo", 0)
        else 0

        val hostlst = vpnService!!.resources.getStringArray(R.array.servidores)
        serverIndex = preferences.getInt("server", 0)
        // Index 0 or an out-of-range index starts automatic selection. For example, server 3 in a
        // five-entry list picks entry 3, while server 0 probes every entry from 1 up.
        host = if (serverIndex != 0 && serverIndex < hostlst.size) hostlst[preferences.getInt("server", 0)]
        else {
            appendLog(getString2(R.string.selecionando))
            updateNotification(getString2(R.string.selecionando))
            val getStatus = Intent(vpnService, GetStatus::class.java)
            getStatus.action = "CONSULTSTATUS"
            // The receiver is registered before the service starts, so replies arriving at once
            // are not lost.
            vpnService?.let { ContextCompat.registerReceiver(it, statusReceiver, IntentFilter("STATUSRPL"), ContextCompat.RECEIVER_NOT_EXPORTED) }
            startTime = SystemClock.elapsedRealtime()
            vpnService?.startService(getStatus)
            try {
                // Waits a fixed five seconds for probe replies, then unregisters the receiver and
                // broadcasts stopSConsult so GetStatus interrupts its probes and stops.
                sleep(5000)
                vpnService?.unregisterReceiver(statusReceiver)
                vpnService?.sendBroadcast(Intent("stopSConsult"))
            } catch (ignore:Exception){ }
            // host stays uninitialised only if no reply scored; then a random index from 1 to
            // size-1 is used, never entry 0.
            if (!::host.isInitialized){
                serverIndex = Random.nextInt(1, hostlst.size)
                hostlst[serverIndex]
            }else host
        }

        val portlist = vpnService!!.resources.getStringArray(R.array.portas)

        val portIndex = if (preferences.getInt("port", 0) < vpnService!!.resources.getStringArray(R.array.portas).size)
            preferences.getInt("port", 0)
        else 0

        port = portlist[portIndex].removeRange(0, 2)
        payloadConfig = formatPayload(preferences.getString("payload", "")!!)
        sniConfig = formatPayload(preferences.getString("sslhost", "")!!)
        // The stored value has the form "<cf>:<base64>". The decoded bytes hold a 12-byte GCM IV
        // followed by the ciphertext and its 128-bit tag, so doFinal reads from offset 12.
        val rcfname = String(Base64.decode(encodedCfgKey, Base64.DEFAULT))
        val rc = preferences.getString(rcfname, "")!!.toByteArray()
        if (rc.isNotEmpty()){
            val c:Cipher = Cipher.getInstance(String(Base64.decode(encodedTransform, Base64.DEFAULT)))
            try {
                val cf = String(rc).split(":")[0]
                val iv = Base64.decode(String(rc).split(":")[1], Base64.DEFAULT)
                val key = pgc(String(Base64.decode(encodedKeySeed, Base64.DEFAULT)))
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), String(Base64.decode("QUVTCg==", Base64.DEFAULT))), GCMParameterSpec(128, iv, 0, 12))
                val iniConfig = String(c.doFinal(iv, 12, iv.size - 12))
                // Two layouts, chosen by cf. Below 38, the ':' fields are flag, method, payload
                // and SNI at indices 1 to 4. Otherwise, the flag is the first ':' field after the
                // first '|', and method, payload and SNI sit at ':' indices 0 to 2. A false flag
                // re-reads the three plain preferences.
                if (cf.toInt() < 38){
                    if (iniConfig.split(":")[1].toBoolean()){
                        method = iniConfig.split(":")[2].toInt()
                        payloadConfig = formatPayload(String(Base64.decode(iniConfig.split(":")[3], Base64.DEFAULT)))
                        sniConfig = formatPayload(String(Base64.decode(iniConfig.split(":")[4], Base64.DEFAULT)))
                    }else {
                        method = preferences.getInt("metodo", 0)
                        payloadConfig = formatPayload(preferences.getString("payload", "")!!)
                        sniConfig = formatPayload(preferences.getString("sslhost", "")!!)
                    }
                }else{
                    if (iniConfig.split("|")[1].split(":")[0].toBoolean()){
                        method = iniConfig.split(":")[0].toInt()
                        payloadConfig = formatPayload(String(Base64.decode(iniConfig.split(":")[1], Base64.DEFAULT)))
                        sniConfig = formatPayload(String(Base64.decode(iniConfig.split(":")[2], Base64.DEFAULT)))
                    }else {
                        method = preferences.getInt("metodo", 0)
                        payloadConfig = formatPayload(preferences.getString("payload", "")!!)
                        sniConfig = formatPayload(preferences.getString("sslhost", "")!!)
                    }
                }
            }catch (ignore: Exception){
                appendLog(getString2(R.string.cfginvalida))
                stopTunnel()
            }
        }
    }

    private var firstAttempt = true

    /**
     * Connects, sends the payload, runs TLS, authenticates, then builds the tun interface and
     * starts native I/O. Every early return falls through to the connection-lost block at the end,
     * after which run closes descriptors and may retry.
     */
    private fun connectVpn(){
        try {
            if (firstAttempt){
                appendLog(getString2(R.string.conectando))
                updateNotification(getString2(R.string.conectando))
                appendLog("${getString2(R.string.txtserver)}: $host:$port")
                firstAttempt = false
            }else {
                appendLog(getString2(R.string.reconectando))
                updateNotification(getString2(R.string.reconectando))
                try {
                    // Half-second pause between reconnect attempts; an interrupt from stopTunnel
                    // just cuts it short.
                    sleep(500)
                }catch (ignore:Exception){ }
            }
            tcpSocket = Socket()
            // Five-second connect timeout; failure lands in the generic exception handler below.
            tcpSocket.connect(InetSocketAddress(host, port.toInt()), 5000)
            connDescriptor = ParcelFileDescriptor.fromSocket(tcpSocket)
            appendLog(getString2(R.string.execmetodo))
            updateNotification(getString2(R.string.execmetodo))

            if (connDescriptor!!.fd < 1){
                appendLog("Bad FileDescriptor")
                return
            }
            // protect keeps this socket's own traffic outside the VPN, so the tunnel connection
            // does not loop back through the tun interface.
            vpnService!!.protect(tcpSocket)
            setVpnSockFd(connDescriptor!!.fd)

            // Each non-blank [split] piece goes out on its own, and only the first word of each
            // reply is logged: a reply "HTTP/1.1 200 OK" logs "HTTP/1.1".
            if (method == 1 || method == 3){
                if (payloadConfig.isNotBlank()) {
                    appendLog(getString2(R.string.enviando))
                    val pldsplit = payloadConfig.split("[split]")
                    for (ppp:String in pldsplit) {
                        if (ppp.isNotBlank()){
                            val nd = sendGRVpnSock(ppp, 0)
                            if (nd.isEmpty()) { appendLog(getString2(R.string.nadarecebido)) }
                            else { appendLog("${getString2(R.string.recebido)}: ${nd.split(" ")[0]}") }
                        }
                    }
                }
            }
            // Methods 2 and 3 use the SNI setting when it is non-blank; every other case uses
            // host.
            val serverName = if(method == 2 || method == 3) if ( sniConfig.isNotBlank()) sniConfig else host else host
            if(connTLSforVpn(serverName) == 0){
                appendLog(getString2(R.string.cfechada))
                return
            }
            if (!verifyCertificate()){
                appendLog(getString2(R.string.cfechada))
                return
            }

            appendLog(getString2(R.string.autenticando))
            updateNotification(getString2(R.string.autenticando))

            // Login line of ANDROID_ID and app name followed by five empty ':' fields, sent with
            // timeout argument 1 instead of the 0 used for payload pieces.
            val resp = sendGRVpnSock("" + "${Settings.Secure.getString(vpnService!!.contentResolver, Settings.Secure.ANDROID_ID)}:${getString2(R.string.app_name)}:::::", 1)
            if (resp.isEmpty()) {
                appendLog(getString2(R.string.cfechada))
                return
            }

            if(resp.length < 8){
                appendLog(getString2(R.string.rinvalida))
                return
            }

            // Space-separated reply: word 0 is the status, word 1 the client IP, and for AUTHOK
            // word 2 the access time.
            val decodedstr = resp.split(" ")
            val vpnIp:String
            when (decodedstr[0]) {
                "AUTHFAIL" -> {
                    appendLog(getString2(R.string.autherro))
                    return
                }
                "AUTHOK" -> {
                    status.ac = false
                    vpnIp = decodedstr[1]
                    appendLog(getString2(R.string.autenticado))
                    // Shown as hours and minutes: 125 gives "2h05m", 120 gives "2h0m" (the zero
                    // minute is not padded), and 45 gives "45m".
                    val time = decodedstr[2].toInt()
                    val min = if (time % 60 < 10 && time % 60 > 0 && time / 60 > 0) "0${time % 60}m"
                    else "${(time % 60)}m"

                    appendLog("${getString2(R.string.accesstime)}: ${if (time / 60 > 0) "${(time / 60)}" + "h" + min  else min}")

                }
                "EXPIRADO" -> {
                    // Setting status.ac here makes run stop retrying after this session and opens
                    // the Renew screen once connected.
                    status.ac = true
                    vpnIp = decodedstr[1]
                    appendLog(getString2(R.string.autenticado))
                }
                else -> {
                    appendLog(getString2(R.string.rinvalida))
                    appendLog(getString2(R.string.servinco))
                    return
                }
            }

            if (vpnIp.isBlank()) {
                appendLog(getString2(R.string.ipinvalido))
                return
            }
            appendLog(getString2(R.string.conectado))
            val builder = vpnService!!.Builder()

            builder.setSession("TLS Tunnel")
            // Client address with prefix length 8, a default route for all IPv4 traffic,
            // non-blocking I/O and MTU 1500; DNS servers are added only when encdns is on.
            builder.addAddress(vpnIp, 8).addRoute("0.0.0.0", 0).setBlocking(false).setMtu(1500)
            if (encryptDns){
                builder.addDnsServer(dnsPrimary)
                builder.addDnsServer(dnsSecondary)
                appendLog("1º DNS: $dnsPrimary")
                appendLog("2º DNS: $dnsSecondary")
            }
            appendLog("${getString2(R.string.seuip)}: $vpnIp")
            tunDescriptor = builder.establish()
            notificationThread?.interrupt()
            // Notification label is the first space-separated word of host, upper-cased.
            val pnm:String = host.split(" ")[0].uppercase(Locale.getDefault())
            showConnectedNotification(vpnIp, pnm)
            if (status.ac){
                // Saves the server index under rnwserver and resets status.rnw before launching
                // Renew; NEW_TASK is required to start an activity from a service context.
                preferences.edit().putInt("rnwserver", serverIndex).apply()
                status.rnw = 0
                vpnService!!.startActivity(Intent(vpnService!!.applicationContext, Renew::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK))
            }else{
                // Increments a stored counter on each successful non-expired login and sends an
                // extra broadcast once it reaches four.
                val cnc:Int = preferences.getInt("", 0) + 1
                preferences.edit().putInt("", cnc).apply()
                if (cnc >= 4) vpnService!!.sendBroadcast(Intent(""))
            }
            vpnService?.sendBroadcast(Intent(""))
            setVpnClIp(vpnIp)
            vpnIo(tunDescriptor!!.fd, if(silentDetection) 1 else 0)
        }catch (ignore:IllegalStateException){
            stopTunnel()
        }catch (e:Exception){
            if (show) {
                appendLog("${getString2(R.string.erro)}: $e")
                notificationThread?.interrupt()
            }
        }
        // The earlier animator was interrupted, so a new one is started to show the reconnecting
        // state.
        if (show) {
            appendLog(getString2(R.string.cperdida))
            notificationThread = IconAnimator(vpnService!!, notificationBuilder!!)
            notificationThread!!.start()
        }
    }

    /**
     * Clears show, firstAttempt and autoReconnect so run's loop ends, closes descriptors, stops
     * any probing, stops the service and interrupts this thread to cut short its sleeps. run also
     * calls it after the loop; the second call logs nothing because show is already false.
     */
    fun stopTunnel(){
        appendLog(getString2(R.string.sparado))
        show = false
        firstAttempt = false
        autoReconnect = false
        closeDescriptors()
        vpnService?.sendBroadcast(Intent("stopSConsult"))
        if (notificationThread != null) { if (notificationThread!!.isAlive) notificationThread!!.interrupt() }
        vpnService?.stopSelf()
        interrupt()
    }

    /**
     * Native I/O is stopped before its descriptors are closed; tcpSocket is always non-null, so
     * only the descriptors need null checks.
     */
    private fun closeDescriptors(){
        pararIo()
        connDescriptor?.close()
        tcpSocket.close()
        tunDescriptor?.close()
    }

    /**
     * Alternates two notification icons every 500 ms. isAlive is always true inside its own run,
     * so the loop ends only when an interrupt makes sleep throw and the catch breaks out.
     */
    private class IconAnimator(private val vpnService:ServicoVpn, private val notificationBuilder:NotificationCompat.Builder) : Thread() {
        override fun run() {
            super.run()
            while (this.isAlive) {
                try {
                    if (this.isAlive) vpnService.startForeground(1, notificationBuilder.setSmallIcon(R.drawable.injecao1).build())
                    sleep(500)
                    if (this.isAlive) vpnService.startForeground(1, notificationBuilder.setSmallIcon(R.drawable.injecao2).build())
                    sleep(500)
                }catch (ignore: Exception){ break }
            }
        }
    }

    /**
     * Handles "server:index:reply" broadcasts and ignores any with five or fewer space-separated
     * words, such as the empty string from a failed probe. The score is the reply's second word as
     * an integer plus four times the elapsed milliseconds: a value of 30 arriving after 200 ms
     * scores 830. A score below the best so far, which starts at 100000, sets host and
     * serverIndex.
     */
    private inner class StatusReceiver : BroadcastReceiver() {
        private var minTime = 100000
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "STATUSRPL") {
                val msg = intent.getStringExtra("") ?: return
                if (msg.split(" ").size > 4){
                    val rslt = msg.split(":")
                    // Drop the "server:index:" prefix before reading the reply fields
                    val pingTime = msg.removeRange(0, rslt[0].length + rslt[1].length + 2).split(" ")[1].toInt() +
                            (SystemClock.elapsedRealtime() - startTime).toInt() * 4
                    if (pingTime < minTime){
                        minTime = pingTime
                        host = rslt[0]
                        serverIndex = rslt[1].toInt()
                    }
                }
            }
        }
    }

    /**
     * One probe per server. It reloads method, payload and SNI the same way loadConfig does, but
     * for its own server and port. It then sends a status request over a fresh socket with a
     * ten-second timeout and broadcasts the prefixed reply, or an empty string after any failure.
     */
    private class ServerProbe(private val getStatus:GetStatus, private val userId:String, private val serverIndex:Int, private val server: String, private val port: Int, private val appName:String) : Thread() {
        private val prefs:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(getStatus.applicationContext)
        private val encodedTransform = "QUVTL0dDTS9Ob1BhZGRpbmcK".toByteArray()
        private val encodedKeySeed = "cGVjaHBhZGVhY29jcmlkYQo=".toByteArray()
        private val encodedCfgKey = "Y3J5cHRvY29uZmlnCg==".toByteArray()
        private val cyveTor = CYVETOR(null, null)
        private var method = 0
        private var formattedPayload = ""
        private var formattedSni = ""

        private fun formatPayload(pp:String):String{
            var fp = pp.replace("[crlf]", "\r\n", true).replace("[cr]", "\r", true).replace("[lf]", "\n", true)
            fp = fp.replace("[host]", server, true)
            fp = fp.replace("[port]", port.toString(), true)
            fp = fp.replace("[host_port]", "$server:$port", true)
            fp = fp.replace("[protocol]", "HTTP/1.1", true)
            fp = fp.replace("[method]", "GET", true)
            fp = fp.replace("[ua]", "TLS Tunnel v1.6.8", true)
            fp = fp.replace("[delay_split]", "[split]")
            fp = fp.replace("[instant_split]", "[split]")
            fp = fp.replace("[raw]", "CONNECT $server:$port HTTP/1.1\n\n")
            fp = fp.replace("[netdata]", "CONNECT $server:$port HTTP/1.1\n\n")
            @Suppress("KotlinConstantConditions")
            fp = fp.replace("\\n", "\n")
            @Suppress("KotlinConstantConditions")
            fp = fp.replace("\\r", "\r")
            return fp
        }

        override fun run() {
            super.run()
            var output = ""
            try {
                loadConfig()
                val socket = Socket()
                socket.connect(InetSocketAddress(server, port), 10000)
                // use closes the socket after the exchange, including when sendGRHTLS throws.
                if (socket.isConnected) socket.use {
                    val fd = ParcelFileDescriptor.fromSocket(socket)
                    // The reply is prefixed with server and index so StatusReceiver can tell which
                    // server answered.
                    output =  server + ":" + serverIndex + ":" + cyveTor.sendGRHTLS(fd.fd, "TLSUONLINE:$userId:135:$appName:::", method, formattedPayload, formattedSni)
                    fd.close()
                }
            }catch (ignore:Exception){ }
            if (this.isAlive) {
                val intent = Intent("STATUSRPL")
                intent.putExtra("", output)
                getStatus.sendBroadcast(intent)
            }
        }

        /**
         * Same two encrypted layouts as the outer loadConfig, but a failure only resets method to
         * 0 and the probe carries on with the plain payload and SNI.
         */
        private fun loadConfig(){
            method = if (prefs.getInt("metodo", 0) < getStatus.resources.getStringArray(R.array.metodos).size)
                prefs.getInt("metodo", 0)
            else 0

            formattedPayload = formatPayload(prefs.getString("payload", "")!!)
            formattedSni = formatPayload(prefs.getString("sslhost", "")!!)

            val rcfname = String(Base64.decode(encodedCfgKey, Base64.DEFAULT))
            val rc = prefs.getString(rcfname, "")!!.toByteArray()
            if (rc.isNotEmpty()){
                val c: Cipher = Cipher.getInstance(String(Base64.decode(encodedTransform, Base64.DEFAULT)))
                try {
                    val cf = String(rc).split(":")[0]
                    val iv = Base64.decode(String(rc).split(":")[1], Base64.DEFAULT)
                    val key = cyveTor.pgc(String(Base64.decode(encodedKeySeed, Base64.DEFAULT)))
                    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), String(Base64.decode("QUVTCg==", Base64.DEFAULT))), GCMParameterSpec(128, iv, 0, 12))
                    val iniConfig = String(c.doFinal(iv, 12, iv.size - 12))
                    if (cf.toInt() < 38){
                        if (iniConfig.split(":")[1].toBoolean()) {
                            method = iniConfig.split(":")[2].toInt()
                            formattedPayload = formatPayload(String(Base64.decode(iniConfig.split(":")[3], Base64.DEFAULT)))
                            formattedSni = formatPayload(String(Base64.decode(iniConfig.split(":")[4], Base64.DEFAULT)))
                        }else {
                            method = prefs.getInt("metodo", 0)
                            formattedPayload = formatPayload(prefs.getString("payload", "")!!)
                            formattedSni = formatPayload(prefs.getString("sslhost", "")!!)
                        }
                    }else{
                        if (iniConfig.split("|")[1].split(":")[0].toBoolean()) {
                            method = iniConfig.split(":")[0].toInt()
                            formattedPayload = formatPayload(String(Base64.decode(iniConfig.split(":")[1], Base64.DEFAULT)))
                            formattedSni = formatPayload(String(Base64.decode(iniConfig.split(":")[2], Base64.DEFAULT)))
                        }else {
                            method = prefs.getInt("metodo", 0)
                            formattedPayload = formatPayload(prefs.getString("payload", "")!!)
                            formattedSni = formatPayload(prefs.getString("sslhost", "")!!)
                        }
                    }
                }catch (ignore:Exception){ method = 0 }
            }
        }

    }

    /**
     * CONSULTSTATUS interrupts any running probes and starts new ones; stopSConsult, handled by
     * StopReceiver, interrupts all of them and stops the service.
     */
    class GetStatus : Service() {
        private val lst = ArrayList<ServerProbe>()
        private val receiver = StopReceiver()
        private inner class StopReceiver : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                if (p1 != null && p1.action == "stopSConsult") {
                    try {
                        while (lst.isNotEmpty()) {
                            lst[lst.size - 1].interrupt()
                            lst.removeAt(lst.size - 1)
                        }
                        stopSelf()
                    }catch (ignore: Exception){}
                }
            }
        }

        override fun onCreate() {
            super.onCreate()
            ContextCompat.registerReceiver(this, receiver, IntentFilter("stopSConsult"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        override fun onDestroy() {
            unregisterReceiver(receiver)
            super.onDestroy()
        }

        override fun onBind(p0: Intent?): IBinder? { return null }

        @SuppressLint("HardwareIds")
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            if (intent != null && intent.action == "CONSULTSTATUS"){
                val serverList = resources.getStringArray(R.array.servidores)
                val portlist = resources.getStringArray(R.array.portas)[PreferenceManager.getDefaultSharedPreferences(this).getInt("port", 0)]
                // The port is taken from the same preference and trimmed the same way as in
                // loadConfig, so probes use the connection's port.
                val port = portlist.removeRange(0, 2).toInt()
                try {
                    while (lst.isNotEmpty()) {
                        lst[lst.size - 1].interrupt()
                        lst.removeAt(lst.size - 1)
                    }
                }catch (ignore: Exception){}
                // Entry 0 is skipped, matching its use as automatic selection. Because the list
                // was emptied first, lst[i - 1] is the probe just added.
                for (i in (1 until serverList.size)) {
                    lst.add(ServerProbe(this, Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID), i, serverList[i], port, getString(R.string.app_name)))
                    lst[i -1].start()
                }
            }
            return START_STICKY
        }
    }

    /**
     * Requires vpnService, so it works only on the main tunnel instance, never on a probe's helper
     * instance.
     */
    private fun getString2(ind:Int): String {
        return vpnService!!.getString(ind)
    }

    /**
     * Does nothing after stopTunnel. When status.em is set the line is broadcast as addLog;
     * otherwise it is time-stamped into status.log, which drops its oldest line once it exceeds
     * 125 entries.
     */
    private fun appendLog(msg:String){
        if(!show) return
        if(status.em){
            val intent = Intent("addLog")
            intent.putExtra("text", msg)
            vpnService?.sendBroadcast(intent)

        }else {
            val c = Date()
            val formatDate = SimpleDateFormat("", Locale.getDefault())
            status.log.add("[${formatDate.format(c)}] $msg")
            if (status.log.size > 125){ status.log.removeAt(0) }
        }
    }

}
