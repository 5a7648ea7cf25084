/*
 * Shows the settings screen: the activity sets up its toolbar and places a
 * PreferenceFragmentCompat loaded from the preferencias XML. The fragment binds "encdns", "dnsP"
 * and "dnsS" to one change listener. It first calls the listener with each stored value, so
 * summaries are filled when the screen opens, and the listener then runs on every edit. A blank
 * DNS entry is reset to a default server and the edit is refused.
 */
package com.cyvetor.tlstunnel.settings

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.cyvetor.tlsdj10go.R

class Preferencias : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preferencias)
        val tbpreferencias = findViewById<Toolbar>(R.id.tbpreferencias)
        setSupportActionBar(tbpreferencias)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager.beginTransaction().replace(R.id.frameprefs, PreferenciasFragment()).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.aplicar, menu)
        return true
    }

    /**
     * Every menu item, including the up arrow and the item from the aplicar menu, just leaves the
     * screen, since each accepted change has already been saved by the preference library.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()

        return true
    }

    class PreferenciasFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.preferencias)
            // The !! makes a key that is missing from the XML fail as soon as the screen is
            // created.
            val encdns = findPreference<Preference>("encdns")!!
            bindSummaryToValue(encdns)
            val dnsP = findPreference<Preference>("dnsP")!!
            bindSummaryToValue(dnsP)
            val dnsS = findPreference<Preference>("dnsS")!!
            bindSummaryToValue(dnsS)
        }

        private val listener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    if (preference is EditTextPreference) if (!newValue.toString().isBlank()) preference.summary = newValue.toString() else {
                        if (preference.key == "dnsP") {
                            preference.text = "8.8.8.8"
                            preference.summary = preference.text
                        } else if (preference.key == "dnsS") {
                            preference.text = "8.8.4.4"
                            preference.summary = preference.text
                        }else if (preference.key == "user")
                            preference.summary = getString(R.string.vvazio)
                        else if (preference.key == "pass")
                            preference.summary = getString(R.string.vvazio)
                    }

                    // A blank DNS server is refused, so the default put back above stays.
                    newValue.toString().isNotBlank() || (preference.key != "dnsP" && preference.key != "dnsS")
                }

        private fun bindSummaryToValue(preferencia: Preference) {
            if (preferencia is CheckBoxPreference)
                // A checkbox is passed its stored boolean, defaulting to true, and the listener
                // leaves it unchanged because it only edits text entries.
                listener.onPreferenceChange(preferencia,
                        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferencia.key, true))
            if (preferencia is EditTextPreference)
                listener.onPreferenceChange(preferencia,
                        PreferenceManager.getDefaultSharedPreferences(context).getString(preferencia.key, ""))
            preferencia.onPreferenceChangeListener = listener
        }
    }

}
