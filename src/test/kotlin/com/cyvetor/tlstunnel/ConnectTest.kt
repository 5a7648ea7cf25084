/*
 * Runs the VPN service and its CYVETOR worker thread against the local server. It checks
 * connecting, log order, the notification, the locked form, packet flow over the tun, stopping,
 * reconnecting, automatic server choice, payload and SNI use, and failure paths. open(index)
 * chooses a server by index, where 0 means automatic, and gives that address access minutes for
 * Host.ID. connect() starts the tunnel, grants VPN consent and waits for one more "Seu IP" line.
 */
package com.cyvetor.tlstunnel

import android.app.Notification
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.dialogs.Renew
import com.cyvetor.tlstunnel.servico.CYVETOR
import com.cyvetor.tlstunnel.servico.ServicoVpn
import com.cyvetor.tlstunnel.servico.status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.Socket
import java.nio.ByteBuffer

class ConnectTest : AppTest() {
    private lateinit var main: MainActivity

    private fun open(index: Int, minutes: Int = 65): MainActivity {
        Host.prefs.edit().putInt("server", index).apply()
        // Index 0 is the automatic choice, so only real indexes get minutes. Server n listens on
        // 127.0.0.n.
        if (index > 0) server.setMinutes("127.0.0.$index", Host.ID, minutes)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return main
    }

    private fun log() = main.findViewById<TextView>(R.id.log).text.toString()

    private fun startStop() {
        main.findViewById<Button>(R.id.btnStartStop).performClick()
        Host.step()
    }

    private fun connect() {
        // split gives one more part than there are matches: a log with one "Seu IP" gives 2 parts,
        // so connect waits for 3.
        val tunnels = log().split("Seu IP").size
        startStop()
        Host.consent(main)
        Host.until(what = "the tunnel") { log().split("Seu IP").size > tunnels }
    }

    /**
     * Log-in requests are the ones ending in ":::::".
     */
    private fun logins(address: String) = server.requests.count { it.first == address && it.second.endsWith(":::::") }

    /**
     * The controller that Host.step created for the service.
     */
    private fun service() = Host.services[ServicoVpn::class.java]!!.get()

    private fun notification() = shadowOf(service()).lastForegroundNotification

    /**
     * While running, both the payload field and the server selector are disabled.
     */
    private fun locked() = !main.findViewById<View>(R.id.payload).isEnabled && !main.findViewById<View>(R.id.sserver).isEnabled

    @Test fun connectsWithMethod0AndPacketsFlowBothWays() {
        open(3)
        connect()
        val steps = listOf("Conectando…", "Servidor: de1.vpn.test:8443", "Executando o método…", "Autenticando…", "Autenticado",
            "Tempo de acesso: 1h05m", "1º DNS: 8.8.8.8", "2º DNS: 8.8.4.4", "Seu IP: 10.9.0.")
        var at = 0
        // Each search starts at the previous match, so the steps must appear in this order.
        for (step in steps) at = log().indexOf(step, at).also { assertTrue("$step in\n${log()}", it >= 0) }
        assertTrue(log().contains("Conectado"))
        // The notification ends with the server name in upper case.
        Host.until(what = "the connected notification") { notification().extras.getString(Notification.EXTRA_TEXT)?.endsWith("[DE1.VPN.TEST]") == true }
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Conectado - 10.9.0."))
        assertTrue(locked())
        assertEquals(listOf("8.8.8.8", "8.8.4.4"), ShadowVpnBuilder.dnsServers)

        val tun = ShadowVpnBuilder.tun!!.apply { configureBlocking(false) }
        val request = ByteArray(32).apply {
            this[0] = 0x45; this[3] = 32; this[8] = 64; this[9] = 1
            byteArrayOf(10, 9, 0, 1, 1, 1, 1, 1).copyInto(this, 12); this[20] = 8; "ping".toByteArray().copyInto(this, 28)
        }
        tun.write(ByteBuffer.wrap(request))
        val reply = ByteBuffer.allocate(1500)
        Host.until(what = "the echo reply") { tun.read(reply) > 0 }
        val got = reply.array().copyOf(reply.position())
        // The tun returns exactly the reply the server built: type 0, with source and destination
        // swapped.
        assertArrayEquals(server.echoReplies.last(), got)
        assertEquals(0, got[20].toInt())
        assertArrayEquals(byteArrayOf(1, 1, 1, 1, 10, 9, 0, 1), got.copyOfRange(12, 20))
    }

    @Test fun stopButtonAndTheNotificationsStopEndTheTunnel() {
        open(4)
        connect()
        assertEquals(1, server.tunnelsOpen("127.0.0.4"))
        val worker = Host.workers().single()
        startStop()
        Host.until(what = "the stop") { !status.isRunning() && Host.workers().isEmpty() }
        // Reads the worker's private tcpSocket through reflection to check that it was closed.
        assertTrue((CYVETOR::class.java.getDeclaredField("tcpSocket").apply { isAccessible = true }.get(worker) as Socket).isClosed)
        assertFalse(locked())
        assertEquals("Iniciar", main.findViewById<Button>(R.id.btnStartStop).text.toString())
        Host.until(what = "the server to see the end") { server.tunnelsOpen("127.0.0.4") == 0 }

        connect()
        assertTrue(locked())
        // Action 1 of the notification stops the tunnel; action 0 (used below) reconnects.
        notification().actions[1].actionIntent.send()
        Host.until(what = "the stop action") { !status.isRunning() && Host.workers().isEmpty() }
        assertFalse(locked())
        // One log-in for each connect.
        assertEquals(2, logins("127.0.0.4"))
    }

    @Test fun reconnectActionEndsTheTunnelAndStartsTheServiceAgain() {
        open(5)
        connect()
        val first = service()
        notification().actions[0].actionIntent.send()
        // The old service stopped itself and was destroyed, so a different instance must appear.
        Host.until(what = "a new service") { Host.services[ServicoVpn::class.java]?.get().let { it != null && it !== first } }
        Host.until(what = "the second log-in") { logins("127.0.0.5") == 2 && server.tunnelsOpen("127.0.0.5") == 1 }
        assertTrue(status.isRunning() && locked())
    }

    @Test fun automaticChoiceProbesEveryServerAndTakesTheLeastLoaded() {
        val others = (1..14).filter { it != 7 }.map { "127.0.0.$it" }
        others.forEach { server.addLoad(it, 1000) }
        try {
            open(0)
            server.setMinutes("127.0.0.7", Host.ID, 65)
            connect()
            assertTrue(log().contains("Selecionando o melhor servidor…"))
            assertTrue(log(), log().contains("Servidor: hk1.vpn.test:8443"))
            // Each of the 14 addresses received an online probe carrying Host.ID and version 135.
            assertEquals(14, server.requests.filter { it.second.startsWith("TLSUONLINE:${Host.ID}:135:") }.map { it.first }.toSet().size)
            assertEquals(1, logins("127.0.0.7"))
        } finally {
            others.forEach { server.addLoad(it, -1000) }
        }
    }

    @Test fun payloadIsSentAndTheSniHostIsUsed() {
        open(6)
        val form = main.findViewById<Spinner>(R.id.metodos)
        // Method 1 sends the payload, with [host] replaced by the server name fr2.vpn.test and
        // [crlf] by CRLF.
        form.setSelection(1)
        main.findViewById<EditText>(R.id.payload).setText("GET http://[host]/ HTTP/1.1[crlf]Host: [host][crlf][crlf]")
        connect()
        assertEquals("127.0.0.6" to "GET http://fr2.vpn.test/ HTTP/1.1\r\nHost: fr2.vpn.test\r\n\r\n", server.payloads.last())
        assertTrue(log().contains("Recebido: HTTP/1.1"))
        assertEquals("fr2.vpn.test", server.sniNames.last())
        startStop()
        Host.until(what = "the stop") { !status.isRunning() && Host.workers().isEmpty() }

        // Method 3 sends the payload and uses the typed SNI host.
        form.setSelection(3)
        Host.step()
        main.findViewById<EditText>(R.id.sslhost).setText("sni.example.org")
        connect()
        assertEquals(2, server.payloads.count { it.first == "127.0.0.6" })
        assertEquals("sni.example.org", server.sniNames.last())
    }

    @Test fun untrustedCertificateBuildsNoTunnel() {
        // With reconnecting off, the failure ends the service instead of retrying.
        Host.prefs.edit().putBoolean("autoreconnect", false).apply()
        server.trusted = false
        open(8)
        startStop()
        Host.consent(main)
        Host.until(what = "the end") { !status.isRunning() && Host.workers().isEmpty() }
        assertTrue(log().contains("Conexão fechada"))
        assertFalse(log().contains("Autenticando"))
        assertNull(ShadowVpnBuilder.tun)
    }

    @Test fun refusedLogInShowsTheAuthError() {
        // The server refuses the log-in for this id.
        Settings.Secure.putString(Host.app.contentResolver, Settings.Secure.ANDROID_ID, "not:an:id")
        Host.prefs.edit().putBoolean("autoreconnect", false).apply()
        open(9)
        startStop()
        Host.consent(main)
        Host.until(what = "the end") { !status.isRunning() && Host.workers().isEmpty() }
        assertTrue(log().contains("Erro de autenticação"))
        assertNull(ShadowVpnBuilder.tun)
    }

    @Test fun settingsAreReadByTheTunnel() {
        // With encdns off, the log shows no DNS lines and the builder gets no DNS servers.
        Host.prefs.edit().putBoolean("encdns", false).putBoolean("autoreconnect", false).apply()
        open(10)
        connect()
        assertFalse(log().contains("DNS"))
        assertTrue(ShadowVpnBuilder.dnsServers.isEmpty())
        // Dropping the connections leads to "Conexão perdida", and no reconnect follows.
        server.dropAll()
        Host.until(what = "the end") { !status.isRunning() && Host.workers().isEmpty() }
        assertTrue(log().contains("Conexão perdida"))
        assertFalse(log().contains("Reconectando"))
        assertEquals(1, logins("127.0.0.10"))
    }

    @Test fun expiredAccountOpensRenewAndDoesNotTryAgain() {
        // Zero minutes means an expired account: ac is set, Renew opens and rnwserver records
        // index 11.
        open(11, minutes = 0)
        connect()
        assertTrue(status.ac)
        val renew = shadowOf(Host.app).nextStartedActivity
        assertEquals(Renew::class.java.name, renew.component!!.className)
        assertEquals(11, Host.prefs.getInt("rnwserver", 0))
        val screen = Robolectric.buildActivity(Renew::class.java, renew).setup().get()
        assertEquals(screen.getString(R.string.ainfo), screen.findViewById<TextView>(R.id.msginfo).text.toString())
        server.dropAll()
        Host.until(what = "the end") { !status.isRunning() && Host.workers().isEmpty() }
        assertEquals(1, logins("127.0.0.11"))
    }
}
