/*
 * Tests, under Robolectric, exporting a config through Exportar to "TLS Tunnel/<name>.tls" and
 * importing it by opening MainActivity with ACTION_VIEW on that file. Each test sets preferences,
 * exports, then changes the preferences so that the import's effects show. It then checks that
 * only what the lock flag allows was overwritten. The locked test also drives the tunnel against
 * the local server and counts which payloads the probes, tunnel, renewal and server list send. A
 * damaged file and a renumbered version check refusal and version tolerance, and the last test
 * covers the payload generator.
 */
package com.cyvetor.tlstunnel

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.dialogs.PayloadGen
import com.cyvetor.tlstunnel.dialogs.Renew
import com.cyvetor.tlstunnel.dialogs.Servidores
import com.cyvetor.tlstunnel.imex.Exportar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

class ConfigTest : AppTest() {
    /**
     * The same encoded preference key that MainActivity stores the imported file text under,
     * decoded the same way.
     */
    private val storedKey = String(android.util.Base64.decode("Y3J5cHRvY29uZmlnCg==", android.util.Base64.DEFAULT))

    /**
     * Where Exportar writes; ".tls" is appended to the name.
     */
    private fun file(name: String) = Environment.getExternalStoragePublicDirectory("TLS Tunnel/$name.tls")

    private fun exportar(): Exportar {
        // Exportar needs storage permissions to write into the public directory.
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.mexport)
        // Builds Exportar from the intent that the menu click started, as the system would.
        return Robolectric.buildActivity(Exportar::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun export(name: String, block: Boolean, message: String = ""): File {
        val screen = exportar()
        screen.findViewById<EditText>(R.id.cfgname).setText(name)
        screen.findViewById<CheckBox>(R.id.bloqmc).isChecked = block
        screen.findViewById<CheckBox>(R.id.addmsg).isChecked = message.isNotEmpty()
        screen.findViewById<EditText>(R.id.mensagem).setText(message)
        // Removes any earlier file so that the export writes directly instead of asking to
        // overwrite.
        file(name).delete()
        shadowOf(screen).clickMenuItem(R.id.aplicar)
        return file(name)
    }

    /**
     * Opens the file as another app would, through a view intent with a file URI.
     */
    private fun open(file: File) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()

    private fun shown(main: MainActivity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    @Test fun exportRefusesAnEmptyNameWritesAndAsksBeforeOverwriting() {
        Host.prefs.edit().putInt("metodo", 1).putString("payload", "GET / HTTP/1.1[crlf][crlf]").apply()
        val screen = exportar()
        val name = screen.findViewById<EditText>(R.id.cfgname)
        name.setText("")
        shadowOf(screen).clickMenuItem(R.id.aplicar)
        // An empty name is refused with this error, and no file is written.
        assertEquals("Vazio", name.error.toString())
        assertFalse(file("").exists())

        file("minha").delete()
        name.setText("minha")
        screen.findViewById<CheckBox>(R.id.bloqmc).isChecked = true
        screen.findViewById<CheckBox>(R.id.addmsg).isChecked = true
        screen.findViewById<EditText>(R.id.mensagem).setText("Oi")
        shadowOf(screen).clickMenuItem(R.id.aplicar)
        val written = file("minha")
        val first = written.readText()
        // The text starts with the version and a colon, the format abrirConfig splits on.
        assertTrue(first.startsWith("135:"))
        // The written file has no owner write permission.
        assertFalse(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(written.toPath()))
        assertEquals("Salvo em: ${written.path}", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        screen.recreate()

        val again = exportar()
        // Exportar brings back the last name, both checkboxes and the message.
        assertEquals("minha", again.findViewById<EditText>(R.id.cfgname).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.bloqmc).isChecked && again.findViewById<CheckBox>(R.id.addmsg).isChecked)
        assertEquals("Oi", again.findViewById<EditText>(R.id.mensagem).text.toString())
        again.findViewById<Button>(R.id.compartilhar).performClick()
        // While the overwrite question is open, the file is still unchanged.
        assertEquals(first, written.readText())
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(again.getString(R.string.arqexiste), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the confirmed write and the share finish.
        Host.step()
        // After confirming, the file is rewritten, and the text differs even though the settings
        // are the same.
        assertNotEquals(first, written.readText())
        val chooser = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through a content URI of this authority, not a file URI.
        assertEquals("content" to "com.cyvetor.tlstunnel.configs", shared.scheme to shared.authority)
    }

    @Test fun openedLockedConfigHidesHomeAndEveryReaderUsesIt() {
        Host.prefs.edit().putInt("metodo", 1).putString("payload", "CFG [host][crlf][crlf]").putInt("server", 0).apply()
        val written = export("bloqueada", block = true, message = "Linha um\nLinha dois")
        // Changed after the export so that the server index restored from the file can be told
        // apart. rnwserver 7 sends renewals to 127.0.0.7.
        Host.prefs.edit().putInt("metodo", 0).putString("payload", "").putInt("server", 1).putInt("rnwserver", 7).apply()
        val main = open(written)
        Host.step()
        assertTrue(Host.prefs.getString(storedKey, "")!!.startsWith("135:"))
        // The server index comes back from the file even when the config is locked.
        assertEquals(0, Host.prefs.getInt("server", -1))
        // A locked config hides the method and its fields.
        for (id in listOf(R.id.mtdHint, R.id.metodos, R.id.payloadL, R.id.sslhostL)) assertFalse(shown(main, id))
        // The message keeps its line breaks, and its spaces become non-breaking spaces.
        assertEquals("Linha\u00a0um\nLinha\u00a0dois", main.findViewById<TextView>(R.id.cfgmensagem).text.toString())
        // The locked payload is not written to the visible form.
        assertEquals("", main.findViewById<EditText>(R.id.payload).text.toString())

        val hosts = listOf("ca1", "ca2", "de1", "de2", "fr1", "fr2", "hk1", "uk1", "uk2", "uk3", "us1", "us2", "us3", "us4")
        fun parts(at: Int) = hosts.indices.minOf { i -> server.payloads.count { it == "127.0.0.${i + 1}" to "CFG ${hosts[i]}.vpn.test\r\n\r\n" } } >= at
        hosts.indices.forEach { server.setMinutes("127.0.0.${it + 1}", Host.ID, 65) }
        main.findViewById<Button>(R.id.btnStartStop).performClick()
        Host.consent(main)
        // Expects 15 payloads: one probe to each of the 14 servers, then the tunnel's own payload.
        Host.until(what = "the probes' and the tunnel's payloads") { parts(1) && server.payloads.size == 15 && main.findViewById<TextView>(R.id.log).text.contains("Seu IP") }
        // Counts hk1's payloads before the renewal, so that the renewal's payload is seen as one
        // more.
        val sent = server.payloads.count { it.first == "127.0.0.7" }
        Host.app.startService(Intent(Host.app, Renew.GetFree::class.java).setAction("RENEW"))
        // The renewal also uses the locked payload, sent to the rnwserver address.
        Host.until(what = "the renewal's payload") { server.payloads.count { it == "127.0.0.7" to "CFG hk1.vpn.test\r\n\r\n" } > sent }
        main.findViewById<View>(R.id.sserver).performClick()
        Robolectric.buildActivity(Servidores::class.java, shadowOf(main).nextStartedActivity).setup()
        // Opening the server list probes every server again, so each has now had two payloads.
        Host.until(what = "the server list's payloads") { parts(2) }

        shadowOf(main).clickMenuItem(R.id.mpayload)
        val generator = Robolectric.buildActivity(PayloadGen::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // With a locked config, the generator cannot apply a payload.
        assertFalse(generator.findViewById<Button>(R.id.applypayload).isEnabled)
    }

    @Test fun openedOpenConfigFillsHomeAndADamagedFileIsRefused() {
        // Method 3 shows both the payload and the SNI host, and port index 1 is the second entry.
        Host.prefs.edit().putInt("metodo", 3).putString("payload", "P").putString("sslhost", "sni.example.org").putInt("port", 1).apply()
        val written = export("aberta", block = false)
        Host.prefs.edit().putInt("metodo", 0).putString("payload", "").putString("sslhost", "").putInt("port", 0).apply()
        val main = open(written)
        Host.step()
        assertEquals(3, main.findViewById<Spinner>(R.id.metodos).selectedItemPosition)
        assertEquals(1, main.findViewById<Spinner>(R.id.serverport).selectedItemPosition)
        assertEquals("P", main.findViewById<EditText>(R.id.payload).text.toString())
        assertEquals("sni.example.org", main.findViewById<EditText>(R.id.sslhost).text.toString())
        assertTrue(shown(main, R.id.payloadL) && shown(main, R.id.sslhostL))

        Host.prefs.edit().remove(storedKey).apply()
        // Keeps the version prefix but drops the first 10 characters of the text, which breaks the
        // IV, so decryption fails.
        val damaged = File(written.parentFile, "danificada.tls").apply { delete(); writeText("135:" + written.readText().substring(10)) }
        open(damaged)
        assertEquals("Configuração inválida", ShadowToast.getTextOfLatestToast())
        // A refused file stores nothing under the key.
        assertNull(Host.prefs.getString(storedKey, null))
    }

    @Test fun anOlderConfigVersionIsReadByTheTunnel() {
        Host.prefs.edit().putInt("metodo", 1).putString("payload", "OLD [host][crlf][crlf]").putInt("server", 2).apply()
        val written = export("atual", block = false)
        // Replaces the leading "135" with "37". The import reads only the part after the first
        // colon, so the older number still imports.
        val older = File(written.parentFile, "antiga.tls").apply { delete(); writeText("37" + written.readText().removePrefix("135")) }
        server.setMinutes("127.0.0.2", Host.ID, 65)
        val main = open(older)
        Host.step()
        main.findViewById<Button>(R.id.btnStartStop).performClick()
        Host.consent(main)
        val log = main.findViewById<TextView>(R.id.log)
        Host.until(what = "the tunnel") { log.text.contains("Seu IP") }
        assertFalse(log.text.contains("Configuração inválida"))
        assertEquals("127.0.0.2" to "OLD ca2.vpn.test\r\n\r\n", server.payloads.last())
    }

    @Test fun payloadGeneratorBuildsCopiesAndApplies() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(main).clickMenuItem(R.id.mpayload)
        val screen = Robolectric.buildActivity(PayloadGen::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Home is paused and stopped while the generator is in front, then resumed at the end so
        // it reloads the applied payload.
        controller.pause().stop()
        screen.findViewById<EditText>(R.id.hosturl).setText("example.org")
        // "close" starts checked, so clicking it unchecks it; the other three become checked.
        for (id in listOf(R.id.close, R.id.keepalive, R.id.onlinehost, R.id.finishheader)) screen.findViewById<CheckBox>(id).performClick()
        assertFalse(screen.findViewById<CheckBox>(R.id.close).isChecked)
        screen.findViewById<Button>(R.id.gerar).performClick()
        val expected = "GET http://example.org HTTP/1.1[crlf]Host: http://example.org[crlf]Connection: keep-alive[crlf]" +
            "X-Online-Host: http://example.org[crlf][crlf]"
        assertEquals(expected, screen.findViewById<EditText>(R.id.generatedpayload).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.generatepayloadlayout).visibility)
        screen.findViewById<Button>(R.id.copypayload).performClick()
        val clipboard = Host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(expected, clipboard.primaryClip!!.getItemAt(0).text.toString())
        screen.findViewById<Button>(R.id.backtogen).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.generatepayloadlayout).visibility)
        screen.findViewById<Button>(R.id.applypayload).performClick()
        assertTrue(screen.isFinishing)
        controller.start().resume()
        Host.step()
        // Applying a payload selects method 1.
        assertEquals(1, main.findViewById<Spinner>(R.id.metodos).selectedItemPosition)
        assertEquals(expected, main.findViewById<EditText>(R.id.payload).text.toString())
    }
}
