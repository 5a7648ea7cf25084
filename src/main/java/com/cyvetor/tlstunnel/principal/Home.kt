/*
 * Runs the home screen of the tunnel app. It binds the connection form (method spinner, payload
 * and SSL host fields, server picker, port spinner) to the default SharedPreferences, starts the
 * VPN service after the system VPN consent, and asks a running tunnel to stop through a local
 * broadcast. salvar() writes the form back on pause, on save-state, on destroy and before leaving
 * for the server list, and restaurar() reloads it on create and on resume. restaurar() also reads
 * an encrypted stored config that can hide the method controls and show a message. Broadcasts from
 * elsewhere in the app lock or unlock the controls through enableConfig(), or trigger a save or a
 * reload.
 */
package com.cyvetor.tlstunnel.principal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.appodeal.ads.Appodeal
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.dialogs.Servidores
import com.cyvetor.tlstunnel.servico.RenewStatus
import com.cyvetor.tlstunnel.servico.ServicoVpn
import com.cyvetor.tlstunnel.servico.CYVETOR
import com.cyvetor.tlstunnel.settings.Preferencias

import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Home : Fragment() {
    /**
     * Receives the four actions registered in onCreateView: saveCfg stores the form, restored
     * reloads it, vpnOff unlocks the controls and vpnOn locks them. An intent with no action is
     * ignored.
     */
    @SuppressLint("ApplySharedPref")
    private val homeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action ?: return) {
                "saveCfg" -> salvar()

                "vpnOff" -> enableConfig(true)

                "restored" -> restaurar()

                "vpnOn" -> enableConfig(false)
            }
        }
    }

    /**
     * Assigned in onCreateView, so restaurar and salvar must not run before the view is created.
     */
    private lateinit var preferencias: SharedPreferences
    private lateinit var spnMetodos: Spinner
    private lateinit var payload: TextInputEditText
    private lateinit var sslhost: TextInputEditText
    private lateinit var payloadL: TextInputLayout
    private lateinit var sslhostL: TextInputLayout
    private lateinit var sserver: LinearLayout
    private lateinit var serverflag: ImageView
    private lateinit var servername: TextView
    private lateinit var porta: Spinner
    private lateinit var mtdHint: TextView
    private lateinit var srvHint: TextView
    private lateinit var prtHint: TextView
    /**
     * Flipped by a long press while the tunnel runs and starts false. The enableConfig calls from
     * broadcasts and the start path do not update it.
     */
    private var telaeditavel = false
    /**
     * These Base64 texts are decoded at use: the first feeds the key derivation in restaurar, the
     * second is the preference key of the stored config, and the third names the cipher
     * transformation.
     */
    private val encodedKeySeed = "cGVjaHBhZGVhY29jcmlkYQo=".toByteArray()
    private val encodedCfgKey = "Y3J5cHRvY29uZmlnCg==".toByteArray()
    private val encodedTransform = "QUVTL0dDTS9Ob1BhZGRpbmcK".toByteArray()
    private lateinit var btnStartStop: Button
    private lateinit var cfgmensagem: TextView

    @SuppressLint("ApplySharedPref")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 876 is the request code used when launching the VPN consent activity. On approval the
        // tunnel service is started, and on refusal the controls are unlocked again; other request
        // codes are ignored.
        if (requestCode == 876 && resultCode == Activity.RESULT_OK) {
            context?.startService(Intent(context?.applicationContext, ServicoVpn::class.java))
        } else if (requestCode == 876 && resultCode != Activity.RESULT_OK)
            enableConfig(true)
    }

    /**
     * Binds the views and listeners, sets the initial lock state from RenewStatus, fills the form
     * through restaurar, shows the banner and registers the receiver once per action. The view
     * lookups must come first because every later step touches those fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.home, container, false)
        preferencias = PreferenceManager.getDefaultSharedPreferences(context)
        val configs = root.findViewById<TableLayout>(R.id.tabelaserverport)
        btnStartStop = root.findViewById(R.id.btnStartStop)
        cfgmensagem = root.findViewById(R.id.cfgmensagem)
        spnMetodos = root.findViewById(R.id.metodos)
        payloadL = root.findViewById(R.id.payloadL)
        sslhostL = root.findViewById(R.id.sslhostL)
        payload = root.findViewById(R.id.payload)
        sslhost = root.findViewById(R.id.sslhost)
        mtdHint = root.findViewById(R.id.mtdHint)
        srvHint = root.findViewById(R.id.srvHint)
        prtHint = root.findViewById(R.id.prtHint)
        sserver = root.findViewById(R.id.sserver)
        serverflag = root.findViewById(R.id.sflag)
        servername = root.findViewById(R.id.sname)
        porta = root.findViewById(R.id.serverport)
        sserver.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stores the form before opening the server list so unsaved edits are kept;
                // restaurar reads the server preference again on resume.
                salvar()
                startActivity(Intent(context, Servidores::class.java))
            }
        })

        porta.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Stores the index right away, so the port choice is kept even if salvar is never
                // reached.
                preferencias.edit().putInt("port", position).apply()
            }
        }
        spnMetodos.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preferencias.edit().putInt("metodo", position).apply()
                // Index 0 hides both fields, 1 shows only the payload, 2 only the SSL host and 3
                // both; any other index leaves visibility unchanged. restaurar repeats the same
                // mapping when no config is stored.
                when (position) {
                    0 -> {
                        payloadL.visibility = View.GONE
                        sslhostL.visibility = View.GONE
                    }

                    1 -> {
                        payloadL.visibility = View.VISIBLE
                        sslhostL.visibility = View.GONE
                    }

                    2 -> {
                        payloadL.visibility = View.GONE
                        sslhostL.visibility = View.VISIBLE
                    }

                    3 -> {
                        payloadL.visibility = View.VISIBLE
                        sslhostL.visibility = View.VISIBLE
                    }

                }
            }
        }

        btnStartStop.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // When stopped, a long press opens Preferencias. While running, it flips the lock
                // state of the controls and keeps the stop label; because telaeditavel starts
                // false, the first press unlocks them.
                if (!RenewStatus.isRunning()) {
                    context?.startActivity(Intent(context, Preferencias::class.java))
                } else {
                    enableConfig(!telaeditavel)
                    telaeditavel = !telaeditavel
                    btnStartStop.setText(R.string.btn_stop)

                }
                return true
            }
        })

        btnStartStop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Start path: save the form, then request VPN consent. prepare returns null when
                // consent was already given, so the result handler is then called directly with
                // RESULT_OK to start the service. The controls are locked at once, before the
                // service reports back.
                if (!RenewStatus.isRunning()) {
                    salvar()
                    val intent = VpnService.prepare(context)

                    if (intent != null) {
                        startActivityForResult(intent, 876)
                    } else {
                        onActivityResult(876, Activity.RESULT_OK, null)
                    }
                    enableConfig(false)
                } else {
                    // Stop path: the button stays disabled until a vpnOff broadcast calls
                    // enableConfig(true), which enables it again.
                    btnStartStop.isEnabled = false
                    btnStartStop.setText(R.string.btn_parando)
                    activity?.sendBroadcast(Intent("stopVpn"))
                }
            }
        })
        // The lock state follows whether the tunnel is already running when the view is built, for
        // example after a rotation during a session.
        enableConfig(!RenewStatus.isRunning())
        restaurar()
        Appodeal.setBannerViewId(R.id.bhome)
        Appodeal.show(activity!!, 64)
        registrarReceiver(IntentFilter("vpnOff"))
        registrarReceiver(IntentFilter("vpnOn"))
        registrarReceiver(IntentFilter("saveCfg"))
        registrarReceiver(IntentFilter("restored"))
        return root
    }

    /**
     * With RECEIVER_NOT_EXPORTED, other apps cannot deliver these actions to homeReceiver. Nothing
     * is registered while the fragment has no activity.
     */
    private fun registrarReceiver(filtro: IntentFilter) {
        activity?.let {
            ContextCompat.registerReceiver(it, homeReceiver, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun onDestroy() {
        // Saves the form, then unregisters the receiver from the activity it was registered on.
        super.onDestroy()
        salvar()
        activity?.unregisterReceiver(homeReceiver)
    }

    @SuppressLint("ApplySharedPref")
    override fun onPause() {
        super.onPause()
        salvar()
    }

    @SuppressLint("ApplySharedPref")
    override fun onResume() {
        // Reloads from preferences on every resume, so values written while the fragment was
        // paused show up; the banner is bound and shown again.
        super.onResume()

        Appodeal.setBannerViewId(R.id.bhome)
        Appodeal.onResume(activity!!, 64)
        Appodeal.show(activity!!, 64)

        restaurar()
    }

    @SuppressLint("ApplySharedPref")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        salvar()
    }

    /**
     * Refills the form from preferences. A stored config is expected as
     * "version:base64(iv+ciphertext)", and the version must be a single integer of at least 26,
     * otherwise IllegalArgumentException is thrown. The blob is decrypted with a 12-byte IV at the
     * front and a 128-bit GCM tag, and its fields decide whether the method controls are hidden
     * and which message is shown. Without a config, all method controls are shown. Method, server,
     * port, payload and host are then restored in both cases.
     */
    private fun restaurar() {
        // An empty stored string counts as no config.
        if (preferencias.getString(String(Base64.decode(encodedCfgKey, Base64.DEFAULT)), "")!!.toByteArray().isNotEmpty()) {
            val versaocfg =
                preferencias.getString(String(Base64.decode(encodedCfgKey, Base64.DEFAULT)), "")!!.split(
                    ":"
                )
            val ivAndCiphertext = Base64.decode(versaocfg[1], Base64.DEFAULT)
            // Worked example: "30:..." gives the version ["30"], which passes; "30.1" splits into
            // two parts and is rejected, and "20" is rejected as below 26.
            val versao = versaocfg[0].split(".")
            if (versao.size > 1) {
                throw IllegalArgumentException("Incompativel")
            } else if (versao[0].toInt() < 26) {
                throw IllegalArgumentException("Incompativel")
            } else {
                // The key bytes come from CYVETOR.pgc on the decoded seed. The IV is the first 12
                // bytes of the decoded blob, and doFinal decrypts the rest, so a blob of n bytes
                // passes n-12 bytes of ciphertext and tag. A wrong key or altered data makes
                // doFinal throw.
                val cipher = Cipher.getInstance(String(Base64.decode(encodedTransform, Base64.DEFAULT)))
                val cyvetor = CYVETOR()
                val secret = SecretKeySpec(
                    cyvetor.pgc(String(Base64.decode(encodedKeySeed, Base64.DEFAULT))).toByteArray(),
                    String(Base64.decode("QUVTCg==", Base64.DEFAULT))
                )
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    secret,
                    GCMParameterSpec(128, ivAndCiphertext, 0, 12)
                )
                val config = String(
                    cipher.doFinal(
                        ivAndCiphertext,
                        12,
                        ivAndCiphertext.size - 12
                    )
                )
                // Configs below version 38 are ":"-separated. Field 1 hides the method controls
                // and clears payload and host when it reads true (case-insensitively), and field 7
                // holds a Base64 message.
                if (versao[0].toInt() < 38) {
                    if (config.split(":")[1].toBoolean()) {
                        mtdHint.visibility = View.GONE
                        spnMetodos.visibility = View.GONE
                        payloadL.visibility = View.GONE
                        sslhostL.visibility = View.GONE
                        payload.setText("")
                        sslhost.setText("")
                    } else {
                        mtdHint.visibility = View.VISIBLE
                        spnMetodos.visibility = View.VISIBLE
                        spnMetodos.setSelection(preferencias.getInt("metodo", 0))
                    }
                    // The message is Base64-decoded, spaces become &nbsp;, literal \n sequences
                    // and real newlines become <br>, and the text is then parsed as HTML. API 24
                    // and above use the overload with the compact mode.
                    if (config.split(":")[7].isNotBlank()) {
                        cfgmensagem.visibility = View.VISIBLE
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cfgmensagem.text = Html.fromHtml(
                                String(
                                    Base64.decode(
                                        config.split(":")[7],
                                        Base64.DEFAULT
                                    )
                                ).replace(
                                    " ",
                                    "&nbsp;"
                                ).replace("\\n", "\n").replace("\n", "<br>").replace("\\r", "\r"),
                                Html.FROM_HTML_MODE_COMPACT
                            )
                        } else {
                            cfgmensagem.text = Html.fromHtml(
                                String(
                                    Base64.decode(
                                        config.split(":")[7],
                                        Base64.DEFAULT
                                    )
                                ).replace(
                                    " ",
                                    "&nbsp;"
                                ).replace("\\n", "\n").replace("\n", "<br>").replace("\\r", "\r")
                            )
                        }
                    } else
                        cfgmensagem.visibility = View.GONE
                } else {
                    // From version 38 on, the flag is the first ":" field after the first "|"; for
                    // example "a|true:x" hides the controls. The message is still taken from ":"
                    // field 3 of the whole string.
                    if (config.split("|")[1].split(":")[0].toBoolean()) {
                        mtdHint.visibility = View.GONE
                        spnMetodos.visibility = View.GONE
                        payloadL.visibility = View.GONE
                        sslhostL.visibility = View.GONE
                        payload.setText("")
                        sslhost.setText("")
                    } else {
                        mtdHint.visibility = View.VISIBLE
                        spnMetodos.visibility = View.VISIBLE
                        spnMetodos.setSelection(preferencias.getInt("metodo", 0))
                    }
                    if (config.split(":")[3].isNotBlank()) {
                        cfgmensagem.visibility = View.VISIBLE
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cfgmensagem.text = Html.fromHtml(
                                String(
                                    Base64.decode(
                                        config.split(":")[3],
                                        Base64.DEFAULT
                                    )
                                ).replace(
                                    " ",
                                    "&nbsp;"
                                ).replace("\\n", "\n").replace("\n", "<br>").replace("\\r", "\r"),
                                Html.FROM_HTML_MODE_COMPACT
                            )
                        } else {
                            cfgmensagem.text = Html.fromHtml(
                                String(
                                    Base64.decode(
                                        config.split(":")[3],
                                        Base64.DEFAULT
                                    )
                                ).replace(
                                    " ",
                                    "&nbsp;"
                                ).replace("\\n", "\n").replace("\n", "<br>").replace("\\r", "\r")
                            )
                        }
                    } else
                        cfgmensagem.visibility = View.GONE

                }
            }
        } else {
            // With no stored config, all hints and the method spinner are shown, and the same
            // index-to-field mapping as the spinner listener is applied.
            mtdHint.visibility = View.VISIBLE
            srvHint.visibility = View.VISIBLE
            prtHint.visibility = View.VISIBLE
            spnMetodos.visibility = View.VISIBLE
            spnMetodos.setSelection(preferencias.getInt("metodo", 0))
            cfgmensagem.visibility = View.GONE
            when (spnMetodos.selectedItemPosition) {
                0 -> {
                    payloadL.visibility = View.GONE
                    sslhostL.visibility = View.GONE
                }

                1 -> {
                    payloadL.visibility = View.VISIBLE
                    sslhostL.visibility = View.GONE
                }

                2 -> {
                    payloadL.visibility = View.GONE
                    sslhostL.visibility = View.VISIBLE
                }

                3 -> {
                    payloadL.visibility = View.VISIBLE
                    sslhostL.visibility = View.VISIBLE
                }

            }
        }
        // Stored indexes that are out of range fall back to 0; for example, metodo 5 with four
        // entries selects index 0. Server and port use the same clamp.
        val metodos = resources.getStringArray(R.array.metodos)
        var selectedmetodo = preferencias.getInt("metodo", 0)
        if (preferencias.getInt("metodo", 0) >= metodos.size) {
            selectedmetodo = 0
        }
        spnMetodos.setSelection(selectedmetodo)
        val servidores = resources.getStringArray(R.array.servidores)
        var servidor =
            servidores[if (preferencias.getInt("server", 0) < servidores.size) preferencias.getInt("server", 0) else 0]
        servername.text = servidor.split("")[0].uppercase(Locale.getDefault())
        serverflag.setImageResource(
            if (servidor.equals("", ignoreCase = true)) R.drawable.ca
            else if (servidor.equals("", ignoreCase = true)) R.drawable.de
            else if (servidor.equals("", ignoreCase = true)) R.drawable.fr
            else if (servidor.equals("", ignoreCase = true)) R.drawable.hk
            else if (servidor.equals("", ignoreCase = true)) R.drawable.lv
            else if (servidor.equals("", ignoreCase = true)) R.drawable.uk
            else if (servidor.equals("", ignoreCase = true)) R.drawable.us
            else {
                // Fallback branch: the label shows the whole server entry, and the generic
                // drawable is used.
                servername.text = servidor
                R.drawable.tls
            }
        )
        // This local porta shadows the spinner field and holds the clamped index; this.porta is
        // the spinner.
        var porta = 0
        if (preferencias.getInt("port", 0) < resources.getStringArray(R.array.portas).size) {
            porta = preferencias.getInt("port", 0)
        }
        this.porta.setSelection(porta)
        // Payload and host are refilled from preferences last, after any clearing done above.
        payload.setText(preferencias.getString("payload", ""))
        sslhost.setText(preferencias.getString("sslhost", ""))
    }

    @SuppressLint("ApplySharedPref")
    private fun salvar() {
        preferencias.edit()
            .putInt("metodo", spnMetodos.selectedItemPosition)
            .putInt("port", porta.selectedItemPosition)
            .putString("payload", payload.text.toString())
            .putString("sslhost", sslhost.text.toString())
            .apply()
    }

    /**
     * Sets the button label to start when unlocking and to stop when locking. It always re-enables
     * the button, undoing the disable from the stop path, and enables or disables every input to
     * match. Focus is cleared so a locked field does not keep it.
     */
    private fun enableConfig(enable: Boolean) {
        if (enable) {
            btnStartStop.setText(R.string.btn_start)
        } else {
            btnStartStop.setText(R.string.btn_stop)
        }
        btnStartStop.isEnabled = true
        sserver.isEnabled = enable
        porta.isEnabled = enable
        payload.isEnabled = enable
        sslhost.isEnabled = enable
        spnMetodos.isEnabled = enable
        porta.clearFocus()
        sslhost.clearFocus()
        payload.clearFocus()
    }
}
