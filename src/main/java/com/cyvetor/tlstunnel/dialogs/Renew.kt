/*
 * Runs a renewal dialog in which the user watches a rewarded ad before a background service
 * contacts a tunnel server. The Renew activity switches between screens, and Appodeal's
 * rewarded-video callbacks move it from loading to watching. When a finished video closes, the
 * activity starts the GetFree service with the RENEW action. GetFree starts a RenewThread that
 * reads server, port and payload settings from the default SharedPreferences, which an encrypted
 * stored config may override. The thread then opens a socket and hands it to CYVETOR.sendGRHTLS.
 * The outcome travels back as a RENEWED broadcast carrying the result text and as the number kept
 * in RenewStatus, which onCreate reads so that a reopened dialog resumes on the right screen.
 */
package com.cyvetor.tlstunnel.dialogs

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.servico.RenewStatus
import com.cyvetor.tlstunnel.servico.CYVETOR
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/**
 * Dialog activity that owns the renewal UI and receives the ad callbacks. It keeps RenewStatus in
 * step with the screen it shows: 1 for renewing, 2 for renewed, 3 for error, and 0 to go back to
 * the initial screen.
 */
class Renew : AppCompatActivity(), RewardedVideoCallbacks {

    private var preferencias: SharedPreferences? = null
    private lateinit var txtTitulo: TextView
    private lateinit var txtMensagem: TextView
    private lateinit var server: TextView
    private lateinit var btnAssistir: Button
    private lateinit var progresso: ProgressBar
    /**
     * Maps renewal broadcasts to screens. A RENEWED result counts as success only when its extra,
     * read under the same key RenewThread writes, contains "ACTVS:". A null or empty result from a
     * failed thread therefore shows the error screen.
     */
    private val renewReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            i?.let { intent ->
                when (intent.action) {
                    "RENEWING" -> showRenewingState()
                    "RENEWED" -> {
                        if (intent.getStringExtra("")?.contains("ACTVS:") == true) {
                            showRenewedState()
                        } else {
                            showErrorState()
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides everything except the progress bar and records state 1, so onCreate restores this
     * screen if the dialog is recreated during a renewal.
     */
    private fun showRenewingState() {
        RenewStatus.setRenewState(1)
        server.visibility = View.GONE
        txtMensagem.visibility = View.GONE
        btnAssistir.visibility = View.GONE
        progresso.visibility = View.VISIBLE
    }

    /**
     * Shows progress before the service replies. GetFree replaces any thread still running for an
     * earlier request.
     */
    private fun startRenewal() {
        showRenewingState()
        val i = Intent(applicationContext, GetFree::class.java).apply {
            action = "RENEW"
        }
        startService(i)
    }

    @SuppressLint("")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.dialogrenew)
        // Blocks dismissal by tapping outside, so the user leaves only through the buttons or
        // back.
        setFinishOnTouchOutside(false)
        preferencias = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        txtTitulo = findViewById(R.id.titulo)
        txtMensagem = findViewById(R.id.msginfo)
        server = findViewById(R.id.server)
        btnAssistir = findViewById(R.id.assistir)
        progresso = findViewById(R.id.progress)
        // Registered before anything can show an ad, so the close event reaches this activity.
        Appodeal.setRewardedVideoCallbacks(this)
        // A renewal that finishes while the dialog is closed is still picked up through
        // RenewStatus on the next onCreate.
        registerReceiver(renewReceiver, IntentFilter("RENEWED"))
        // Any state other than 1, 2 or 3 builds the initial screen.
        if (RenewStatus.getRenewState() == 1) showRenewingState()
        else if (RenewStatus.getRenewState() == 2) showRenewedState()
        else if (RenewStatus.getRenewState() == 3) showErrorState()
        else {
            val servidores = resources.getStringArray(R.array.servidores)
            val i = preferencias!!.getInt("rnwserver", 0)
            // A stored index of 0, or one past the end of the array, falls back to a random index
            // from 1 upward, so index 0 is never picked at random. With five servers, a stored 3
            // gives servers[3], and a stored 0 or 7 gives one of 1 to 4.
            val servidor = servidores[i.takeUnless { it == 0 || it >= servidores.size } ?: Random.nextInt(1, servidores.size)]
            txtTitulo.setText(R.string.renovar)
            // Activation and renewal share this screen and differ only in the info text.
            txtMensagem.setText(if (RenewStatus.isActivation()) getString(R.string.ainfo) else getString(R.string.rinfo))
            server.setText("${getString(R.string.txtserver)} ${servidor.split(*charArrayOf())[0].uppercase(Locale.getDefault())}")
            // If an ad of type 128 is ready, the watch button is enabled at once. Otherwise a load
            // is requested, and onRewardedVideoLoaded enables the button later.
            if (Appodeal.isLoaded(128) && Appodeal.canShow(128)) showWatchButton() else showLoading()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate. Leaving it out leaks the receiver along with
        // this activity.
        unregisterReceiver(renewReceiver)
    }

    override fun onRewardedVideoClosed(isFinished: Boolean) {
        val c = CYVETOR()
        // Renewal only proceeds when the video was finished and all listed packages resolve
        if (isFinished && Package.getPackage(c.getpn(0)) != null && Package.getPackage(c.getpn(1)) != null && Package.getPackage(c.getpn(2)) != null && Package.getPackage(c.getpn(3)) != null && Package.getPackage(c.getpn(4)) != null && Package.getPackage(c.getpn(5)) != null && Package.getPackage(c.getpn(6)) != null && Package.getPackage(c.getpn(7)) != null && Package.getPackage(c.getpn(8)) != null && Package.getPackage(c.getpn(9)) != null) {
            startRenewal()
        } else {
            // Resetting to 0 makes a reopened dialog show the initial screen instead of the
            // progress shown while the ad played.
            RenewStatus.setRenewState(0)
            showRetryButton()
        }
    }

    override fun onRewardedVideoExpired() {
        // Expiry sends the user back through showLoading, which caches a fresh ad.
        showRetryButton()
    }

    override fun onRewardedVideoFailedToLoad() {
        showRetryButton()
    }

    override fun onRewardedVideoLoaded(i: Boolean) {
        // Only enables the button if the ad can still be shown at this moment.
        showWatchButton()
    }

    /**
     * Shows a disabled button with a loading label and asks Appodeal to cache type 128. The result
     * comes back through onRewardedVideoLoaded or onRewardedVideoFailedToLoad.
     */
    private fun showLoading() {
        progresso.visibility = View.GONE
        txtMensagem.visibility = View.VISIBLE
        server.visibility = View.VISIBLE
        btnAssistir.visibility = View.VISIBLE
        btnAssistir.isEnabled = false
        btnAssistir.setText(R.string.carregando)
        Appodeal.cache(this, 128)
    }

    /**
     * Checks again on click because the ad may expire between loading and the tap. Showing
     * progress during playback hides the button, so it can't be pressed twice. Renewal starts only
     * when onRewardedVideoClosed reports a finished video.
     */
    private fun showWatchButton() {
        if (Appodeal.isLoaded(128) && Appodeal.canShow(128)) {
            btnAssistir.isEnabled = true
            btnAssistir.setText(R.string.assistir)
            btnAssistir.setOnClickListener {
                if (Appodeal.isLoaded(128) && Appodeal.canShow(128)) {
                    Appodeal.show(this, 128)
                    showRenewingState()
                } else showLoading()
            }
        }
    }

    override fun onRewardedVideoClicked() {
    }

    /**
     * Retry only reloads the ad, so the user must watch again before renewal restarts.
     */
    private fun showRetryButton() {
        progresso.visibility = View.GONE
        txtMensagem.visibility = View.VISIBLE
        server.visibility = View.VISIBLE
        btnAssistir.visibility = View.VISIBLE
        btnAssistir.isEnabled = true
        btnAssistir.setText(R.string.retentar)
        btnAssistir.setOnClickListener {
            showLoading()
        }
    }

    override fun onRewardedVideoFinished(i: Double, s: String) {
    }

    override fun onRewardedVideoShown() {
    }

    /**
     * Retry here calls startRenewal directly, so a failed renewal needs no new ad. State 3 lets a
     * recreated dialog return to this screen.
     */
    private fun showErrorState() {
        txtTitulo.setTextColor(ContextCompat.getColor(this, R.color.errorred))
        btnAssistir.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
        RenewStatus.setRenewState(3)
        txtTitulo.setText(R.string.erro)
        txtMensagem.setText(R.string.renerro)
        btnAssistir.isEnabled = true
        btnAssistir.setText(R.string.retentar)
        btnAssistir.setOnClickListener {
            startRenewal()
        }
        server.visibility = View.GONE
        progresso.visibility = View.GONE
        txtMensagem.visibility = View.VISIBLE
        btnAssistir.visibility = View.VISIBLE
    }

    /**
     * Clears the activation flag so the next visit shows the renewal text. The done button closes
     * the dialog through onBackPressed.
     */
    private fun showRenewedState() {
        RenewStatus.setActivation(false)
        RenewStatus.setRenewState(2)
        btnAssistir.isEnabled = true
        txtTitulo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        btnAssistir.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
        txtTitulo.setText(R.string.sucesso)
        txtMensagem.setText(R.string.renovado)
        btnAssistir.setText(R.string.pronto)
        btnAssistir.setOnClickListener {
            onBackPressed()
        }
        server.visibility = View.GONE
        progresso.visibility = View.GONE
        txtMensagem.visibility = View.VISIBLE
        btnAssistir.visibility = View.VISIBLE
    }

    /**
     * Unbound service that runs the network renewal off the main thread and reports results by
     * broadcast. START_STICKY asks the system to restart it if it is killed.
     */
    class GetFree : Service() {
        private var renewThread: RenewThread? = null

        @SuppressLint("HardwareIds")
        override fun onStartCommand(s: Intent?, p1: Int, p2: Int): Int {
            if (s?.action == "RENEW") {
                RenewStatus.setRenewState(1)
                // An older thread is interrupted before its reference is replaced, so only one
                // thread is tracked at a time.
                renewThread?.apply {
                    if (isAlive) {
                        interrupt()
                    }
                }
                // The device's ANDROID_ID becomes the user id in the identity string sent to the
                // server.
                val userId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                renewThread = RenewThread(this, userId)
                renewThread?.start()
                sendBroadcast(Intent("RENEWING"))
            }
            return START_STICKY
        }

        override fun onBind(s: Intent?): IBinder? {
            return null
        }

        /**
         * One renewal attempt. run calls loadConfig to fill the connection fields and then talks
         * to the server; only this thread writes those fields.
         */
        private class RenewThread(svc: GetFree, usr: String) : Thread() {

            private val service: GetFree = svc
            private val userId: String = usr
            private var host = ""
            private var port = 0
            private var method = 0
            private var payload = ""
            private var sslHost = ""
            private val preferences = PreferenceManager.getDefaultSharedPreferences(service.applicationContext)
            /**
             * Base64 constants are decoded with Base64.DEFAULT when used. The first gives the
             * Cipher transformation, the second is passed to cyvetor.pgc to build the key, and the
             * third is the preference key of the stored config.
             */
            private val encodedTransform = "QUVTL0dDTS9Ob1BhZGRpbmcK".toByteArray()
            private val encodedKeySeed = "cGVjaHBhZGVhY29jcmlkYQo=".toByteArray()
            private val encodedCfgKey = "Y3J5cHRvY29uZmlnCg==".toByteArray()
            private val cyvetor = CYVETOR()

            /**
             * Expands placeholders using the current host and port, so it must run after
             * loadConfig sets them. With host example.com and port 80, "GET /
             * [protocol][crlf]Host: [host][crlf][crlf]" becomes "GET / HTTP/1.1\r\nHost:
             * example.com\r\n\r\n". Literal backslash-n and backslash-r text is turned into real
             * control characters last.
             */
            private fun applyPlaceholders(template: String): String {
                return template
                    .replace("[crlf]", "\r\n", ignoreCase = true)
                    .replace("[cr]", "\r", ignoreCase = true)
                    .replace("[lf]", "\n", ignoreCase = true)
                    .replace("[host]", host, ignoreCase = true)
                    .replace("[port]", port.toString(), ignoreCase = true)
                    .replace("[host_port]", "$host:$port", ignoreCase = true)
                    .replace("[protocol]", "HTTP/1.1", ignoreCase = true)
                    .replace("[method]", "GET", ignoreCase = true)
                    .replace("[ua]", "TLS Tunnel v1.6.8", ignoreCase = true)
                    .replace("[delay_split]", "[split]")
                    .replace("[instant_split]", "[split]")
                    .replace("[raw]", "CONNECT $host:$port HTTP/1.1\n\n")
                    .replace("[netdata]", "CONNECT $host:$port HTTP/1.1\n\n")
                    .replace("\\n", "\n")
                    .replace("\\r", "\r")
            }

            /**
             * Any exception, whether from config parsing, connecting or sendGRHTLS, leaves
             * activetime empty, which both the receiver and RenewStatus treat as failure.
             */
            override fun run() {
                super.run()
                var activetime = ""
                try {
                    loadConfig()
                    val socket = Socket()
                    // Uses a ten-second connect timeout. A host that doesn't answer throws, and
                    // the attempt ends in the error state.
                    socket.connect(InetSocketAddress(host, port), 10 * 1000)
                    if (socket.isConnected) {
                        // The socket's file descriptor goes to cyvetor.sendGRHTLS with the
                        // identity string, method index, payload and SNI host. The text it returns
                        // is the renewal result.
                        activetime = cyvetor.sendGRHTLS(
                            ParcelFileDescriptor.fromSocket(socket).fd,
                            "" + userId + ":" + service.getString(R.string.app_name) + ":135::::",
                            method,
                            payload,
                            sslHost
                        )
                        socket.close()
                    }
                } catch (_: Exception) {
                }
                if (isAlive) {
                    service.sendBroadcast(Intent("RENEWED").apply {
                        putExtra("", activetime)
                    })
                    // Stored as well as broadcast, so a dialog created after this point still
                    // shows the outcome.
                    if (activetime.contains("ACTVS:")) {
                        RenewStatus.setRenewState(2)
                    } else {
                        RenewStatus.setRenewState(3)
                    }
                }
            }

            private fun loadConfig() {
                // Unlike onCreate, this uses index 0 as it is. An out-of-range index throws, and
                // run treats that as failure.
                host =
                    service.resources.getStringArray(R.array.servidores)[preferences.getInt("rnwserver", 0)]
                // Drops the first two characters of the port entry before parsing, so "ab8080"
                // gives 8080. An entry that isn't numeric after that throws.
                port =
                    service.resources.getStringArray(R.array.portas)[preferences.getInt("port", 0)].removeRange(
                        0,
                        2
                    ).toInt()
                // An out-of-range method index falls back to 0; with four methods, a stored 6
                // becomes 0.
                method =
                    preferences.getInt("metodo", 0).takeIf { it < service.resources.getStringArray(R.array.metodos).size }
                        ?: 0
                payload = applyPlaceholders(preferences.getString("payload", "")!!)
                sslHost = applyPlaceholders(preferences.getString("sslhost", "")!!)
                // An empty stored config leaves the preference values just loaded in place.
                val input = preferences.getString(String(Base64.decode(encodedCfgKey, Base64.DEFAULT)), "")!!.toByteArray()
                if (input.isNotEmpty()) {
                    // Stored config: AES-GCM data with the IV in its first 12 bytes, overriding method, payload and SNI host
                    val decipher = Cipher.getInstance(String(Base64.decode(encodedTransform, Base64.DEFAULT)))
                    try {
                        // The stored text has the form version:base64, and the base64 part holds
                        // the IV followed by ciphertext with a 128-bit GCM tag.
                        val version =
                            String(input).split(':')[0].toInt()
                        val ivAndCiphertext = Base64.decode(String(input).split(':')[1], Base64.DEFAULT)
                        val key = cyvetor.pgc(String(Base64.decode(encodedKeySeed, Base64.DEFAULT))).toByteArray()
                        decipher.init(
                            Cipher.DECRYPT_MODE,
                            SecretKeySpec(key, String(Base64.decode("QUVTCg==", Base64.DEFAULT))),
                            GCMParameterSpec(128, ivAndCiphertext, 0, 12)
                        )
                        // Decrypts from byte 12 to the end. A wrong key or altered data makes
                        // doFinal throw, which ends in the catch.
                        val config = String(decipher.doFinal(ivAndCiphertext, 12, ivAndCiphertext.size - 12))
                        // Below version 38 the fields are separated by colons: index 1 is the
                        // override flag, 2 the method, and 3 and 4 the base64 payload and SNI
                        // host. For "x:true:2:P:S", method becomes 2, and payload and SNI host are
                        // decoded from P and S.
                        if (version < 38) {
                            if (config.split(':')[1].toBoolean()) {
                                method =
                                    config.split(':')[2].toInt()
                                payload = applyPlaceholders(
                                    String(
                                        Base64.decode(
                                            config.split(':')[3],
                                            Base64.DEFAULT
                                        )
                                    )
                                )
                                sslHost = applyPlaceholders(
                                    String(
                                        Base64.decode(
                                            config.split(':')[4],
                                            Base64.DEFAULT
                                        )
                                    )
                                )
                            } else {
                                // When the flag is false, the preference values are read again
                                // instead.
                                method = preferences.getInt("metodo", 0)
                                payload = applyPlaceholders(preferences.getString("payload", "")!!)
                                sslHost = applyPlaceholders(preferences.getString("sslhost", "")!!)
                            }
                        } else {
                            // From version 38 the flag is the first colon field after the first
                            // '|'. Method, payload and SNI host are colon fields 0 to 2 of the
                            // whole text, so "1:P:S|true" sets method to 1.
                            if (config.split('|')[1].split(':')[0].toBoolean()) {
                                method =
                                    config.split(':')[0].toInt()
                                payload = applyPlaceholders(
                                    String(
                                        Base64.decode(
                                            config.split(':')[1],
                                            Base64.DEFAULT
                                        )
                                    )
                                )
                                sslHost = applyPlaceholders(
                                    String(
                                        Base64.decode(
                                            config.split(':')[2],
                                            Base64.DEFAULT
                                        )
                                    )
                                )
                            } else {
                                method = preferences.getInt("metodo", 0)
                                payload = applyPlaceholders(preferences.getString("payload", "")!!)
                                sslHost = applyPlaceholders(preferences.getString("sslhost", "")!!)
                            }
                        }
                    } catch (_: Exception) {
                        // A parse or decrypt error resets only the method. Payload and SNI host
                        // keep whatever was set before the failure.
                        method = 0
                    }

                }
            }
        }
    }
}
