/*
 * Drives the server list and renewal screens under Robolectric against the server fixture from
 * AppTest. openList starts MainActivity, clicks its server entry, builds the Servidores activity
 * from the intent that click started, and waits until every row has finished loading. Each test
 * first sets minutes or outages per server address. It then reads back each row's button, the
 * chosen server in preferences, or the Renew activity that a row opens. Row i is answered at
 * 127.0.0.(i + 1), so counting TLSATIME requests tells how many rows have queried.
 */
package com.cyvetor.tlstunnel

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.dialogs.Renew
import com.cyvetor.tlstunnel.dialogs.Servidores
import com.cyvetor.tlstunnel.servico.RenewStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ServerListTest : AppTest() {
    private val rows = listOf("ca1", "ca2", "de1", "de2", "fr1", "fr2", "hk1", "uk1", "uk2", "uk3", "us1", "us2", "us3", "us4")

    /**
     * Ids are looked up by name at run time because they are built from row names such as
     * "renewca1"; an unknown name gives 0.
     */
    private fun id(name: String) = Host.app.resources.getIdentifier(name, "id", Host.app.packageName)

    private fun openList(): Servidores {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.sserver).performClick()
        val list = Robolectric.buildActivity(Servidores::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The wait ends only when all 14 rows have hidden their spinners, so rows that got an
        // answer and rows that failed both count as loaded.
        Host.until(what = "every row") { rows.all { list.findViewById<ProgressBar>(id("load$it")).visibility == View.GONE } }
        return list
    }

    /**
     * Counts time queries for this device's ID sent so far. A full round adds one per reachable
     * server: 13 in the first test and 14 once every address is up.
     */
    private fun times() = server.requests.count { it.second.startsWith("TLSATIME:${Host.ID}:135:") }

    private fun tint(button: Button) = button.backgroundTintList!!.defaultColor

    @Test fun everyRowShowsItsOwnServerAndChoosesIt() {
        // Every address starts at 301 minutes, shown as 5h01m. Then ca2 gets 30 minutes, de1 gets
        // none (shown as Expirado), and us4's address stops answering.
        rows.indices.forEach { server.setMinutes("127.0.0.${it + 1}", Host.ID, 301) }
        server.setMinutes("127.0.0.2", Host.ID, 30)
        server.setMinutes("127.0.0.3", Host.ID, 0)
        server.down += "127.0.0.14"
        val list = openList()
        // Only the first 13 rows answer; us4 is checked on its own below.
        for ((i, row) in rows.withIndex().take(13)) {
            val renew = list.findViewById<Button>(id("renew$row"))
            // The expected text is the time, a literal plus, a line break and the server's online
            // count, e.g. "5h01m+" over "N online".
            val time = when (i) { 1 -> "30m"; 2 -> "Expirado"; else -> "5h01m" }
            assertEquals(row, "$time+\n${server.tunnelsOpen("127.0.0.${i + 1}")} online", renew.text.toString())
            // Only the 30-minute row and the expired row can be renewed. At 301 minutes the button
            // is disabled and tinted colorDisabled.
            assertEquals(row, i == 1 || i == 2, renew.isEnabled)
            val color = when (i) { 1 -> R.color.colorPrimary; 2 -> R.color.colorPrimaryLight; else -> R.color.colorDisabled }
            assertEquals(row, ContextCompat.getColor(list, color), tint(renew))
        }
        val failed = list.findViewById<Button>(R.id.renewus4)
        assertEquals("ERRO", failed.text.toString())
        assertFalse(failed.isEnabled)
        // An unreachable server gives ERRO, a disabled button and the errorred tint.
        assertEquals(ContextCompat.getColor(list, R.color.errorred), tint(failed))

        val reload = list.findViewById<Button>(R.id.reload)
        // The request count is taken only after the first round has let reload become enabled.
        Host.until(what = "reload to be enabled") { reload.isEnabled }
        val asked = times()
        reload.performClick()
        // Right after the click, reload is disabled and the spinners are visible again, before any
        // answer arrives.
        assertFalse(reload.isEnabled)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.loadca1).visibility)
        // The second round is over when 13 new time queries have arrived, reload is enabled again
        // and ca1's spinner is hidden.
        Host.until(what = "the second round") { times() == asked + 13 && reload.isEnabled && list.findViewById<View>(R.id.loadca1).visibility == View.GONE }

        // Choosing ca2 stores its 1-based position, 2, under "server" and closes the list; the
        // random choice stores 0.
        list.findViewById<View>(R.id.useca2).performClick()
        assertEquals(2, Host.prefs.getInt("server", -1))
        assertTrue(list.isFinishing)
        val again = openList()
        again.findViewById<View>(R.id.userandom).performClick()
        assertEquals(0, Host.prefs.getInt("server", -1))
        assertTrue(again.isFinishing)
    }

    /**
     * With the port preference set to 2 before the list opens, all 14 rows must show ERRO.
     */
    @Test fun unreachableServersShowAnError() {
        Host.prefs.edit().putInt("port", 2).apply()
        val list = openList()
        rows.forEach { assertEquals(it, "ERRO", list.findViewById<Button>(id("renew$it")).text.toString()) }
    }

    @Test fun renewalWatchesAVideoThenAddsTimeOnTheServer() {
        server.setMinutes("127.0.0.5", Host.ID, 10)
        val list = openList()
        val row = list.findViewById<Button>(R.id.renewfr1)
        assertTrue(row.isEnabled)
        row.performClick()
        assertEquals(5, Host.prefs.getInt("rnwserver", 0))
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(Renew::class.java.name, opened.component!!.className)

        val renew = Robolectric.buildActivity(Renew::class.java, opened).setup().get()
        val button = renew.findViewById<Button>(R.id.assistir)
        assertEquals("Servidor FR1.VPN.TEST", renew.findViewById<TextView>(R.id.server).text.toString())
        assertEquals("Carregando…" to false, button.text.toString() to button.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Assistir vídeo" to true, button.text.toString() to button.isEnabled)
        button.performClick()
        assertEquals(View.VISIBLE, renew.findViewById<View>(R.id.progress).visibility)
        // After the video has played, the test expects a retry button and renew state 0.
        Host.step()
        assertEquals("Tentar de novo" to true, button.text.toString() to button.isEnabled)
        assertEquals(0, RenewStatus.getRenewState())

        // With fr1's address down, a RENEW start of the GetFree service must end in state 3, the
        // title Erro and the renerro message.
        server.down += "127.0.0.5"
        Host.app.startService(Intent(Host.app, Renew.GetFree::class.java).setAction("RENEW"))
        Host.until(what = "the error state") { RenewStatus.getRenewState() == 3 && renew.findViewById<TextView>(R.id.titulo).text.toString() == "Erro" }
        assertEquals(renew.getString(R.string.renerro), renew.findViewById<TextView>(R.id.msginfo).text.toString())
        server.down.clear()
        val asked = times()
        // With the server back, the retry click renews; the expected 130 is the 10 minutes set at
        // the start plus 120.
        button.performClick()
        Host.until(what = "the renewed state") { renew.findViewById<TextView>(R.id.titulo).text.toString() == "Sucesso" }
        assertEquals(130, server.minutesLeft("127.0.0.5", Host.ID))
        assertEquals(2, RenewStatus.getRenewState())
        assertEquals("Pronto", button.text.toString())
        // After success the list queries all 14 servers again, and Pronto then closes Renew.
        Host.until(what = "the list to ask again") { times() >= asked + 14 }
        button.performClick()
        assertTrue(renew.isFinishing)
    }
}
