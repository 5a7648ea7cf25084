/*
 * Checks the home screen. The launcher intent shows the form and the log, and the log is rebuilt
 * from status.log plus broadcast lines. Each method shows its own fields, and form values survive
 * a new activity. A long press on the start button opens settings, where a blank DNS brings back
 * the default.
 */
package com.cyvetor.tlstunnel

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.servico.status
import com.cyvetor.tlstunnel.settings.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    @Test fun launcherOpensHomeAndTheLog() {
        // A line added before launch shows that the pane is filled from status.log.
        status.log.add("[] antes")
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = screen.get()
        for (id in listOf(R.id.metodos, R.id.sserver, R.id.serverport, R.id.btnStartStop))
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        assertEquals("Iniciar", main.findViewById<Button>(R.id.btnStartStop).text.toString())
        Host.app.sendBroadcast(Intent("addLog").putExtra("text", "novo"))
        Host.step()
        // Pause then resume rebuilds the pane from status.log, so "novo" appears once even though
        // the receiver also appended it.
        screen.pause().resume()
        assertEquals("[] antes\nnovo", main.findViewById<TextView>(R.id.log).text.toString())
    }

    @Test fun methodShowsItsFieldsAndTheFormComesBack() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = first.get()
        // Visibility of (payload, SNI host) for methods 0 to 3: neither, payload, SNI host, both.
        val shown = listOf(View.GONE to View.GONE, View.VISIBLE to View.GONE, View.GONE to View.VISIBLE, View.VISIBLE to View.VISIBLE)
        for (m in 0..3) {
            a.findViewById<Spinner>(R.id.metodos).setSelection(m)
            Host.step()
            assertEquals(shown[m], a.findViewById<View>(R.id.payloadL).visibility to a.findViewById<View>(R.id.sslhostL).visibility)
        }
        a.findViewById<Spinner>(R.id.serverport).setSelection(2)
        a.findViewById<EditText>(R.id.payload).setText("GET / HTTP/1.1[crlf][crlf]")
        a.findViewById<EditText>(R.id.sslhost).setText("sni.example.org")
        // The first activity is destroyed, so the second can only get these values from storage.
        first.pause().stop().destroy()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.step()
        assertEquals(3, b.findViewById<Spinner>(R.id.metodos).selectedItemPosition)
        assertEquals(2, b.findViewById<Spinner>(R.id.serverport).selectedItemPosition)
        assertEquals("GET / HTTP/1.1[crlf][crlf]", b.findViewById<EditText>(R.id.payload).text.toString())
        assertEquals("sni.example.org", b.findViewById<EditText>(R.id.sslhost).text.toString())
    }

    @Test fun longPressOpensSettingsAndABlankDnsPutsBackTheDefault() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnStartStop).performLongClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Preferencias::class.java.name, opened.component!!.className)
        val settings = Robolectric.buildActivity(Preferencias::class.java, opened).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.frameprefs) as PreferenceFragmentCompat
        // Every expected preference key is present in the fragment.
        for (key in listOf("encdns", "dnsP", "dnsS", "autoreconnect", "pcinterna", "wakeLock")) assertNotNull(key, fragment.findPreference(key))
        for ((key, default) in listOf("dnsP" to "8.8.8.8", "dnsS" to "8.8.4.4")) {
            val dns = fragment.findPreference<EditTextPreference>(key)!!
            typeInDialog(dns, "1.1.1.1")
            assertEquals("1.1.1.1", Host.prefs.getString(key, null))
            // A blank entry stores the default again, and the summary shows it.
            typeInDialog(dns, "")
            assertEquals(default, Host.prefs.getString(key, null))
            assertEquals(default, dns.summary)
        }
    }

    /**
     * Opens the preference's dialog, types the text and confirms. Each step lets the dialog appear
     * and the value be saved.
     */
    private fun typeInDialog(preference: EditTextPreference, text: String) {
        preference.performClick()
        Host.step()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.step()
    }
}
