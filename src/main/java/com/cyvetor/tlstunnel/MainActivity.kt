/*
 * Shows the main screen: a log pane and a menu that opens the payload generator and the export
 * screen. When the screen is opened with an ACTION_VIEW intent, it also imports a config file. Log
 * lines arrive as "addLog" broadcasts while the screen is resumed and are also kept in the shared
 * status.log, so onResume can rebuild the pane after the activity is recreated. status.em is true
 * only between onResume and onPause. Import decrypts the file with a GCM spec whose IV is the
 * first 12 bytes, then writes preferences in a single editor.
 */
package com.cyvetor.tlstunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.dialogs.PayloadGen
import com.cyvetor.tlstunnel.imex.Exportar
import com.cyvetor.tlstunnel.servico.CYVETOR
import com.cyvetor.tlstunnel.servico.status
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The launcher: hosts Home, shows the connection log and stores a config that it is opened with. */
class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate. The receiver that writes to it is registered only in onResume, so it is
     * always initialized before use.
     */
    private lateinit var log: TextView
    /**
     * Adds each broadcast's "text" extra to both the shared list and the view. A broadcast without
     * that extra is ignored.
     */
    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val text = intent?.getStringExtra("text") ?: return
            // Keeping the line in status.log lets onResume rebuild the whole pane later.
            status.log.add(text)
            log.append("\n" + text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.principal)
        setSupportActionBar(findViewById(R.id.toolbar))
        log = findViewById(R.id.log)
        // Only a view intent that carries data starts an import. A plain launcher intent skips it.
        if (intent.action == Intent.ACTION_VIEW) intent.data?.let { abrirConfig(it) }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while resumed, so lines broadcast while this screen is
        // paused are not added by it.
        ContextCompat.registerReceiver(this, logReceiver, IntentFilter("addLog"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Iterating a synchronizedList needs the list's own lock, or a concurrent add could make
        // joinToString throw.
        log.text = synchronized(status.log) { status.log.joinToString("\n") }
        status.em = true
    }

    override fun onPause() {
        // Cleared before unregistering, so em is false whenever the receiver is off.
        status.em = false
        // Pairs with the registration in onResume. Unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(logReceiver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.principal, menu)
        return true
    }

    /**
     * Returns true for the two handled items and leaves every other item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mpayload -> startActivity(Intent(this, PayloadGen::class.java))
            R.id.mexport -> startActivity(Intent(this, Exportar::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Stores a config written by Exportar ("<version>:<base64 of IV + ciphertext>"); a text that doesn't decrypt is refused. */
    private fun abrirConfig(uri: Uri) {
        try {
            // Reads the whole file as text. A null stream throws here and ends up in the catch
            // below.
            val texto = contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
            // Takes the part after the first colon, so "135:QUJD" gives "QUJD". A text without a
            // colon throws IndexOutOfBounds and is refused.
            val dados = Base64.decode(texto.split(":")[1], Base64.DEFAULT)
            val cifra = Cipher.getInstance(String(Base64.decode("QUVTL0dDTS9Ob1BhZGRpbmcK", Base64.DEFAULT)))
            val chave = CYVETOR().pgc(String(Base64.decode("cGVjaHBhZGVhY29jcmlkYQo=", Base64.DEFAULT))).toByteArray()
            // The first 12 bytes are the IV, and the tag is 128 bits long.
            cifra.init(Cipher.DECRYPT_MODE, SecretKeySpec(chave, String(Base64.decode("QUVTCg==", Base64.DEFAULT))), GCMParameterSpec(128, dados, 0, 12))
            // Decrypts the bytes after the IV. If any byte has changed, the tag check fails here
            // and the file is refused.
            val config = String(cifra.doFinal(dados, 12, dados.size - 12))
            // Field 0 is the method, fields 1 and 2 are Base64 payload and SNI host, and fields 4
            // and 5 are the server and port indexes.
            val campos = config.split(":")
            // Stores the whole file text, not the decrypted config.
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(String(Base64.decode("Y3J5cHRvY29uZmlnCg==", Base64.DEFAULT)), texto)
                .putInt("server", campos[4].toInt())
                .putInt("port", campos[5].toInt())
            // Reads the first colon field after the first "|". Only "true" (any case) counts as
            // locked, and a locked config writes no method, payload or SNI host.
            if (!config.split("|")[1].split(":")[0].toBoolean()) {
                editor.putInt("metodo", campos[0].toInt())
                    .putString("payload", String(Base64.decode(campos[1], Base64.DEFAULT)))
                    .putString("sslhost", String(Base64.decode(campos[2], Base64.DEFAULT)))
            }
            // Nothing is written until this point, so any exception above leaves the preferences
            // unchanged.
            editor.apply()
            // Tells any listening screen that the preferences have changed.
            sendBroadcast(Intent("restored"))
        } catch (e: Exception) {
            // Every failure, whether parsing, decoding or decrypting, ends here with a toast only.
            Toast.makeText(this, R.string.cfginvalida, Toast.LENGTH_LONG).show()
        }
    }
}
