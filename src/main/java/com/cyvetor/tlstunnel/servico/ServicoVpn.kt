/*
 * Runs the VPN service that owns one tunnel worker, its foreground notification and an optional
 * partial wake lock. onCreate prepares the wake lock and registers a receiver for the "stopVpn"
 * broadcast. The first onStartCommand, while RenewStatus reports not running, builds the
 * notification with reconnect and stop actions, takes the wake lock if the "wakeLock" preference
 * allows, starts the worker and broadcasts "vpnOn". Later start commands with the action
 * "reconectar" or "parar" update the notification text and stop the worker. onDestroy clears
 * RenewStatus, broadcasts "vpnOff", stops the worker, releases the wake lock and, after a
 * reconnect request, starts the service again.
 */
package com.cyvetor.tlstunnel.servico

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.MainActivity

class ServicoVpn : VpnService() {
    private var processo: CYVETOR? = null
    private var abrirmain: PendingIntent? = null
    private var pararIntent: PendingIntent? = null
    private var reconectar: PendingIntent? = null
    private var notificacao: NotificationCompat.Builder? = null
    /**
     * Set by the "reconectar" action; once it is true, onStartCommand ignores further actions and
     * onDestroy starts a new service instance.
     */
    private var reconexao: Boolean = false
    private var isWakeLock: Boolean = false
    private var wakeLock: PowerManager.WakeLock? = null
    private val titulo = "CYVETOR Service"

    override fun onCreate() {
        super.onCreate()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is created here but only acquired in onStartCommand; isWakeLock records whether
        // it was taken, so onDestroy releases only a lock that was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::TLSWL")
        registerReceiver(serviceReceiver, IntentFilter("stopVpn"))
    }

    override fun onDestroy() {
        super.onDestroy()
        RenewStatus.status.setRunning(false)
        RenewStatus.status.setPending(false)
        sendBroadcast(Intent("vpnOff"))
        if (processo != null) processo!!.stopTunnel()
        unregisterReceiver(serviceReceiver)
        // The restart reaches a fresh instance whose reconexao is false, so its onStartCommand
        // runs the full start path again.
        if (reconexao) startService(Intent(applicationContext, ServicoVpn::class.java))
        try {
            // A timed wake lock that has already run out makes release throw; that exception is
            // ignored so teardown still finishes.
            if (isWakeLock) wakeLock!!.release()
        } catch (_: Exception) {
        }
    }

    override fun onRevoke() {
        super.onRevoke()
        // When the VPN permission is revoked, only a worker that is still alive is stopped.
        if (processo != null && processo!!.isAlive)
            processo!!.stopTunnel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This guard stops a second setup, because sticky restarts and the notification actions
        // call onStartCommand again while the tunnel runs.
        if (!RenewStatus.status.isRunning() && !reconexao) {
            RenewStatus.status.setRunning(true)
            abrirmain = PendingIntent.getActivity(this, 0, Intent(applicationContext, MainActivity::class.java), 0)
            // Both actions use request code 0 but differ by action, so they stay separate
            // PendingIntents; FLAG_ONE_SHOT lets each be used once.
            reconectar = PendingIntent.getService(this, 0, Intent(applicationContext, ServicoVpn::class.java).setAction("reconectar"), PendingIntent.FLAG_ONE_SHOT)
            pararIntent = PendingIntent.getService(this, 0, Intent(applicationContext, ServicoVpn::class.java).setAction("parar"), PendingIntent.FLAG_ONE_SHOT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(titulo, titulo,
                    NotificationManager.IMPORTANCE_LOW)
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel)
            }
            notificacao = NotificationCompat.Builder(this, titulo)
                    .setOngoing(false)
                    .setAutoCancel(false)
                    .setUsesChronometer(true)
                    .setPriority(4)
                    .setContentTitle(titulo)
                    .setSmallIcon(R.drawable.injecao1)
                    .setContentText(getString(R.string.conectando))
                    .setContentIntent(abrirmain)
                    .setColorized(true)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .addAction(R.drawable.ic_refresh_black_24dp, getString(R.string.reconectar), reconectar)
                    .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.btn_stop), pararIntent)
            val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
            isWakeLock = preferencias.getBoolean("wakeLock", true)
            // The timeout is 345600000 ms, which is 96 hours, so the lock is released even if
            // onDestroy never runs.
            if (isWakeLock) wakeLock!!.acquire(345600000L)
            iniciar()
            sendBroadcast(Intent("vpnOn"))
        }
        // During a reconnect, actions are dropped so a second tap cannot stop the worker again.
        // The !! calls below rely on the first start having built the notification and the worker.
        if (intent != null && !reconexao) if (intent.action != null) {
            if (intent.action == "reconectar") {
                reconexao = true
                notificacao!!.setContentText(getString(R.string.reiniciando))
                // Every startForeground call uses id 1, so each one replaces the same notification
                // instead of adding another.
                startForeground(1, notificacao!!.build())
                processo!!.stopTunnel()
            } else if (intent.action == "parar") {
                notificacao!!.setContentText(getString(R.string.btn_parando))
                startForeground(1, notificacao!!.build())
                processo!!.stopTunnel()
            }
        }
        return Service.START_STICKY
    }

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(arg0: Context?, intent: Intent?) {
            if (intent != null)
                if (intent.action == "stopVpn") parar()
        }
    }

    private fun iniciar() {
        if (processo != null && processo!!.isAlive)
            processo!!.stopTunnel()
        // The worker gets the same notification builder that this service edits, so both change
        // one notification.
        processo = CYVETOR(this, notificacao!!)
        processo!!.start()
    }

    private fun parar() {
        if (processo != null && processo!!.isAlive) {
            startForeground(1, notificacao!!.setContentText(getString(R.string.btn_parando)).build())
            processo!!.stopTunnel()
        }
    }

}
