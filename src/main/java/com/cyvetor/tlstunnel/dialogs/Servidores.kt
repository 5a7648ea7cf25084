/*
 * Lets the user pick a tunnel server and shows each server's remaining time and online-user count,
 * with an option to renew. The activity starts the nested GetStatus service with a "CONSULT"
 * intent. The service runs one ServerStatusThread per entry of R.array.servidores except entry 0.
 * Each thread opens a socket to its host, hands the descriptor to CYVETOR.sendGRHTLS and
 * broadcasts "CONSULTRPL" carrying "host:index:reply", which consultReceiver parses and passes to
 * setStatus to redraw that server's row. Closing the activity broadcasts "stopConsult", which
 * makes the service interrupt its threads and stop itself; interrupted threads send no reply.
 */
package com.cyvetor.tlstunnel.dialogs

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.servico.RenewStatus
import com.cyvetor.tlstunnel.servico.CYVETOR
import java.net.InetSocketAddress
import java.net.Socket
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Dialog-style activity in which each server has three widgets: a clickable "use…lay" row that
 * selects it, a "renew…" button that shows its status and opens Renew, and a "progress…" spinner
 * shown while its status is pending. startConsult puts every row into the pending state, and
 * setStatus takes one row out of it per reply.
 */
class Servidores : AppCompatActivity() {
    private lateinit var useca1lay : LinearLayout
    private lateinit var renewca1 : Button
    /**
     * Default shared preferences. Row clicks write the chosen number under "server", and renew
     * clicks write the reply's server index under "rnwserver" before opening Renew.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var autolay : LinearLayout
    private lateinit var txtserver : TextView
    private lateinit var txtstatus : TextView
    private lateinit var reload : Button
    private lateinit var progressca1 : ProgressBar
    private lateinit var useca2lay : LinearLayout
    private lateinit var renewca2 : Button
    private lateinit var progressca2 : ProgressBar
    private lateinit var usede1lay : LinearLayout
    private lateinit var renewde1 : Button
    private lateinit var progressde1 : ProgressBar
    private lateinit var usede2lay : LinearLayout
    private lateinit var renewde2 : Button
    private lateinit var progressde2 : ProgressBar
    private lateinit var usefr1lay : LinearLayout
    private lateinit var renewfr1 : Button
    private lateinit var progressfr1 : ProgressBar
    private lateinit var usefr2lay : LinearLayout
    private lateinit var renewfr2 : Button
    private lateinit var progressfr2 : ProgressBar
    private lateinit var usehk1lay : LinearLayout
    private lateinit var renewhk1 : Button
    private lateinit var progresshk1 : ProgressBar
    private lateinit var useuk1lay : LinearLayout
    private lateinit var renewuk1 : Button
    private lateinit var progressuk1 : ProgressBar
    private lateinit var useuk2lay : LinearLayout
    private lateinit var renewuk2 : Button
    private lateinit var progressuk2 : ProgressBar
    private lateinit var useuk3lay : LinearLayout
    private lateinit var renewuk3 : Button
    private lateinit var progressuk3 : ProgressBar
    private lateinit var useus1lay : LinearLayout
    private lateinit var renewus1 : Button
    private lateinit var progressus1 : ProgressBar
    private lateinit var useus2lay : LinearLayout
    private lateinit var renewus2 : Button
    private lateinit var progressus2 : ProgressBar
    private lateinit var useus3lay : LinearLayout
    private lateinit var renewus3 : Button
    private lateinit var progressus3 : ProgressBar
    private lateinit var useus4lay : LinearLayout
    private lateinit var renewus4 : Button
    private lateinit var progressus4 : ProgressBar

    /**
     * A single receiver serves the three actions registered in onCreate and tells them apart by
     * the intent action. Every action handled here only touches views, and a receiver registered
     * without a handler runs on the main thread.
     */
    private val consultReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context?, i: android.content.Intent?) {
            if (i != null){
                if (i.action == "CONSULTRPL") {
                    // The reply is read from the extra with the empty key that ServerStatusThread
                    // uses; if the extra is missing, the !! throws.
                    val result = i.getStringExtra("")!!

                    // More than two pieces are needed so that a status part follows
                    // "<server>:<index>". A failed consult sends "ca1:3:", which splits into
                    // "ca1", "3" and "", so it passes this check and reaches setStatus with an
                    // empty status. An index that isn't numeric makes toInt below throw.
                    if(result.split(':').size > 2) {
                        val server = result.split(':')[0]
                        val servernum = result.split(':')[1].toInt()
                        // The index is measured as digits after parsing, so index 12 counts as 2
                        // characters. Example: "ca1:12:STATUS:90:30:7" drops 3 + 2 + 2 = 7
                        // characters and leaves "STATUS:90:30:7".
                        val servernumlen = servernum.toString().length
                        // Drops "<server>:<index>:" and keeps the status reply
                        val status = result.removeRange(0, server.length + 2 + servernumlen)

                        setStatus(status, server, servernum)
                    }
                }else if (i.action == "RENEWED"){
                    val result = i.getStringExtra("")!!

                    // A renewal reply that starts with "ACTVS:" starts a fresh consult, so the
                    // renewed server's time left is fetched again.
                    if (result.startsWith("ACTVS:"))
                        startConsult()
                }else if (i.action == ""){
                    // The broadcast with the empty action is sent by GetStatus 500 ms after each
                    // CONSULT. It ends the reload lockout that startConsult sets, whether or not
                    // any replies have arrived.
                    reload.isEnabled = true
                }
            }
        }
    }

    /**
     * Binds every view, sets up the selection and reload handlers, registers the receiver and only
     * then starts the first consult, so that no early reply arrives before a receiver exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.servidores)
        // Touching outside the dialog window does not close it, so the user leaves only by
        // choosing a row.
        setFinishOnTouchOutside(false)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        txtserver = findViewById(R.id.txtserver)
        txtstatus = findViewById(R.id.txtstatus)

        autolay = findViewById(R.id.userandom)
        // 0 is stored for the automatic choice. The listed servers store 1 to 14, in the same
        // order as the name checks in setStatus.
        autolay.setOnClickListener{
            preferences.edit().putInt("server", 0).apply()
            finish()
        }
        //Servers
        useca1lay = findViewById(R.id.useca1)
        useca1lay.setOnClickListener{
            preferences.edit().putInt("server", 1).apply()
            finish()
        }
        useca2lay = findViewById(R.id.useca2)
        useca2lay.setOnClickListener{
            preferences.edit().putInt("server", 2).apply()
            finish()
        }
        usede1lay = findViewById(R.id.usede1)
        usede1lay.setOnClickListener{
            preferences.edit().putInt("server", 3).apply()
            finish()
        }
        usede2lay = findViewById(R.id.usede2)
        usede2lay.setOnClickListener{
            preferences.edit().putInt("server", 4).apply()
            finish()
        }
        usefr1lay = findViewById(R.id.usefr1)
        usefr1lay.setOnClickListener{
            preferences.edit().putInt("server", 5).apply()
            finish()
        }
        usefr2lay = findViewById(R.id.usefr2)
        usefr2lay.setOnClickListener{
            preferences.edit().putInt("server", 6).apply()
            finish()
        }
        usehk1lay = findViewById(R.id.usehk1)
        usehk1lay.setOnClickListener{
            preferences.edit().putInt("server", 7).apply()
            finish()
        }
        useuk1lay = findViewById(R.id.useuk1)
        useuk1lay.setOnClickListener{
            preferences.edit().putInt("server", 8).apply()
            finish()
        }
        useuk2lay = findViewById(R.id.useuk2)
        useuk2lay.setOnClickListener{
            preferences.edit().putInt("server", 9).apply()
            finish()
        }
        useuk3lay = findViewById(R.id.useuk3)
        useuk3lay.setOnClickListener{
            preferences.edit().putInt("server", 10).apply()
            finish()
        }
        useus1lay = findViewById(R.id.useus1)
        useus1lay.setOnClickListener{
            preferences.edit().putInt("server", 11).apply()
            finish()
        }
        useus2lay = findViewById(R.id.useus2)
        useus2lay.setOnClickListener{
            preferences.edit().putInt("server", 12).apply()
            finish()
        }
        useus3lay = findViewById(R.id.useus3)
        useus3lay.setOnClickListener{
            preferences.edit().putInt("server", 13).apply()
            finish()
        }
        useus4lay = findViewById(R.id.useus4)
        useus4lay.setOnClickListener{
            preferences.edit().putInt("server", 14).apply()
            finish()
        }

        // These must be bound before startConsult runs at the end of onCreate, because it changes
        // the visibility of every renew button and spinner.
        renewca1 = findViewById(R.id.renewca1)
        progressca1 = findViewById(R.id.loadca1)
        renewca2 = findViewById(R.id.renewca2)
        progressca2 = findViewById(R.id.loadca2)
        renewde1 = findViewById(R.id.renewde1)
        progressde1 = findViewById(R.id.loadde1)
        renewde2 = findViewById(R.id.renewde2)
        progressde2 = findViewById(R.id.loadde2)
        renewfr1 = findViewById(R.id.renewfr1)
        progressfr1 = findViewById(R.id.loadfr1)
        renewfr2 = findViewById(R.id.renewfr2)
        progressfr2 = findViewById(R.id.loadfr2)
        renewhk1 = findViewById(R.id.renewhk1)
        progresshk1 = findViewById(R.id.loadhk1)
        renewuk1 = findViewById(R.id.renewuk1)
        progressuk1 = findViewById(R.id.loaduk1)
        renewuk2 = findViewById(R.id.renewuk2)
        progressuk2 = findViewById(R.id.loaduk2)
        renewuk3 = findViewById(R.id.renewuk3)
        progressuk3 = findViewById(R.id.loaduk3)
        renewus1 = findViewById(R.id.renewus1)
        progressus1 = findViewById(R.id.loadus1)
        renewus2 = findViewById(R.id.renewus2)
        progressus2 = findViewById(R.id.loadus2)
        renewus3 = findViewById(R.id.renewus3)
        progressus3 = findViewById(R.id.loadus3)
        renewus4 = findViewById(R.id.renewus4)
        progressus4 = findViewById(R.id.loadus4)

        // The two header labels are upper-cased from their layout text at runtime.
        txtserver.text = txtserver.text.toString().toUpperCase()
        txtstatus.text = txtstatus.text.toString().toUpperCase()

        reload = findViewById(R.id.reload)
        // A manual reload restarts the whole consult. The button is disabled again until the
        // service's empty-action broadcast arrives.
        reload.setOnClickListener{
            startConsult()
        }

        // The same receiver object is registered once for each action. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, consultReceiver, android.content.IntentFilter(""), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, consultReceiver, android.content.IntentFilter("RENEWED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, consultReceiver, android.content.IntentFilter("CONSULTRPL"), ContextCompat.RECEIVER_NOT_EXPORTED)

        startConsult()
    }

    /**
     * Unregisters first, so that no late reply reaches views that are being torn down. The
     * "stopConsult" broadcast then makes GetStatus interrupt its threads and stop itself.
     */
    override fun onDestroy() {
        unregisterReceiver(consultReceiver)

        sendBroadcast(Intent("stopConsult"))
        super.onDestroy()
    }

    /**
     * Resets the screen to the pending state: renew buttons hidden, spinners visible and reload
     * disabled. It then asks GetStatus to start a new round, and that round interrupts any threads
     * still running from the previous one.
     */
    private fun startConsult(){
        renewca1.visibility = View.GONE
        renewca2.visibility = View.GONE
        renewde1.visibility = View.GONE
        renewde2.visibility = View.GONE
        renewfr1.visibility = View.GONE
        renewfr2.visibility = View.GONE
        renewhk1.visibility = View.GONE
        renewuk1.visibility = View.GONE
        renewuk2.visibility = View.GONE
        renewuk3.visibility = View.GONE
        renewus1.visibility = View.GONE
        renewus2.visibility = View.GONE
        renewus3.visibility = View.GONE
        renewus2.visibility = View.GONE
        renewus4.visibility = View.GONE

        progressca1.visibility = View.VISIBLE
        progressca2.visibility = View.VISIBLE
        progressde1.visibility = View.VISIBLE
        progressde2.visibility = View.VISIBLE
        progressfr1.visibility = View.VISIBLE
        progressfr2.visibility = View.VISIBLE
        progresshk1.visibility = View.VISIBLE
        progressuk1.visibility = View.VISIBLE
        progressuk2.visibility = View.VISIBLE
        progressuk3.visibility = View.VISIBLE
        progressus1.visibility = View.VISIBLE
        progressus2.visibility = View.VISIBLE
        progressus3.visibility = View.VISIBLE
        progressus4.visibility = View.VISIBLE

        reload.isEnabled = false

        // An explicit intent to the nested service. GetStatus.onStartCommand acts only on the
        // action "CONSULT".
        val i = Intent(this, GetStatus::class.java)
        i.action = "CONSULT"
        startService(i)
    }

    /**
     * Updates the one row whose name prefix matches servidor. A reply that starts with "STATUS:"
     * (any letter case) is read as "STATUS:<timeleft>:<renewalMinutes>:<onlineUsers>". Any other
     * reply, including the empty one left by a failed consult, takes the error branch. If the host
     * matches no prefix, nothing changes and that row's spinner keeps showing. A STATUS reply with
     * fewer than four fields, or a field that isn't numeric, throws here.
     */
    private fun setStatus(result: String, servidor: String, sindex: Int) {
        if (result.startsWith("STATUS:", true)){
            val timeleft = result.split(':')[1].toInt()
            val renewalMinutes = result.split(':')[2].toInt()
            val onlineUsers = result.split(':')[3].toInt()
            //Timeleft Processing
            val tlhours = timeleft/60
            val tlminutes = timeleft % 60
            val tlminutesText = if(tlminutes < 10 && tlminutes > 0 && tlhours > 0) "0" + tlminutes + 'm' else "" + tlminutes + "m"
            val tltime =  if(tlhours <= 0) tlminutesText else tlhours.toString() + "h" + tlminutesText

            // Rows are chosen by the first three letters of the host, ignoring case, and the first
            // matching branch wins. Every branch below repeats the same text, tint and click logic
            // on its own widgets.
            if (servidor.startsWith("ca1", true)) {
                // Zero or negative time shows the expired string in place of the "-5m"-style text
                // that tltime would otherwise produce.
                val ca1time = if(timeleft <= 0) getString(R.string.expired) else tltime
                // The button label has two lines: the time followed by "+", then the online count
                // and the online label.
                val ca1tl = ca1time + "+\n"+  onlineUsers +" "+ getString(R.string.online)
                renewca1.setText(ca1tl)

                // There are three states. Expired (below 1 minute) is enabled with the light tint.
                // Inside the renewal window (renewalMinutes > timeleft) it is enabled with the
                // primary tint. Otherwise it is disabled and grey. Example: renewalMinutes 60 with
                // timeleft 30 enables renewal, while timeleft 90 disables it.
                if (timeleft < 1) {
                    renewca1.isEnabled = true
                    renewca1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewca1.isEnabled = true
                    renewca1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewca1.isEnabled = false
                    renewca1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressca1.visibility = View.GONE
                renewca1.visibility = View.VISIBLE

                // The listener is replaced on every status update, so it always holds the sindex
                // from the latest reply. RenewStatus.update(0) runs before Renew opens and reads
                // "rnwserver".
                renewca1.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            }else if (servidor.startsWith("ca2", true)) {
                val ca2time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val ca2tl = ca2time + "+\n"+  onlineUsers +" "+ getString(R.string.online)
                renewca2.setText(ca2tl)

                if (timeleft < 1) {
                    renewca2.isEnabled = true
                    renewca2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewca2.isEnabled = true
                    renewca2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewca2.isEnabled = false
                    renewca2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressca2.visibility = View.GONE
                renewca2.visibility = View.VISIBLE

                renewca2.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("de1", true)) {
                val de1time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val de1tl = de1time + "+\n"+  onlineUsers +" "+ getString(R.string.online)
                renewde1.setText(de1tl)
                if (timeleft < 1) {
                    renewde1.isEnabled = true
                    renewde1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewde1.isEnabled = true
                    renewde1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewde1.isEnabled = false
                    renewde1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressde1.visibility = View.GONE
                renewde1.visibility = View.VISIBLE

                renewde1.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("de2", true)) {
                val de2time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val de2tl = de2time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewde2.setText(de2tl)
                if (timeleft < 1) {
                    renewde2.isEnabled = true
                    renewde2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewde2.isEnabled = true
                    renewde2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewde2.isEnabled = false
                    renewde2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressde2.visibility = View.GONE
                renewde2.visibility = View.VISIBLE

                renewde2.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("fr1", true)) {
                val fr1time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val fr1tl = fr1time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewfr1.setText(fr1tl)
                if (timeleft < 1) {
                    renewfr1.isEnabled = true
                    renewfr1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewfr1.isEnabled = true
                    renewfr1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewfr1.isEnabled = false
                    renewfr1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressfr1.visibility = View.GONE
                renewfr1.visibility = View.VISIBLE

                renewfr1.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("fr2", true)) {
                val fr2time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val fr2tl = fr2time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewfr2.setText(fr2tl)
                if (timeleft < 1) {
                    renewfr2.isEnabled = true
                    renewfr2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewfr2.isEnabled = true
                    renewfr2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewfr2.isEnabled = false
                    renewfr2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressfr2.visibility = View.GONE
                renewfr2.visibility = View.VISIBLE

                renewfr2.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("hk1", true)) {
                val hk1time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val hk1tl = hk1time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewhk1.setText(hk1tl)
                if (timeleft < 1) {
                    renewhk1.isEnabled = true
                    renewhk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewhk1.isEnabled = true
                    renewhk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewhk1.isEnabled = false
                    renewhk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progresshk1.visibility = View.GONE
                renewhk1.visibility = View.VISIBLE

                renewhk1.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("uk1", true)) {
                val uk1time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val uk1tl = uk1time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewuk1.setText(uk1tl)
                if (timeleft < 1) {
                    renewuk1.isEnabled = true
                    renewuk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewuk1.isEnabled = true
                    renewuk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewuk1.isEnabled = false
                    renewuk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressuk1.visibility = View.GONE
                renewuk1.visibility = View.VISIBLE

                renewuk1.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("uk2", true)) {
                val uk2time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val uk2tl = uk2time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewuk2.setText(uk2tl)
                if (timeleft < 1) {
                    renewuk2.isEnabled = true
                    renewuk2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewuk2.isEnabled = true
                    renewuk2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewuk2.isEnabled = false
                    renewuk2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressuk2.visibility = View.GONE
                renewuk2.visibility = View.VISIBLE

                renewuk2.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("uk3", true)) {
                val uk3time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val uk3tl = uk3time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewuk3.setText(uk3tl)
                if (timeleft < 1) {
                    renewuk3.isEnabled = true
                    renewuk3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewuk3.isEnabled = true
                    renewuk3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewuk3.isEnabled = false
                    renewuk3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressuk3.visibility = View.GONE
                renewuk3.visibility = View.VISIBLE

                renewuk3.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("us1", true)) {
                val us1time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val us1tl = us1time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewus1.setText(us1tl)
                if (timeleft < 1) {
                    renewus1.isEnabled = true
                    renewus1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewus1.isEnabled = true
                    renewus1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewus1.isEnabled = false
                    renewus1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressus1.visibility = View.GONE
                renewus1.visibility = View.VISIBLE

                renewus1.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("us2", true)) {
                val us2time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val us2tl = us2time +"+\n"+  onlineUsers +" "+ getString(R.string.online)
                renewus2.setText(us2tl)
                if (timeleft < 1) {
                    renewus2.isEnabled = true
                    renewus2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewus2.isEnabled = true
                    renewus2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewus2.isEnabled = false
                    renewus2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressus2.visibility = View.GONE
                renewus2.visibility = View.VISIBLE

                renewus2.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("us3", true)) {
                val us3time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val us3tl = us3time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewus3.setText(us3tl)
                if (timeleft < 1) {
                    renewus3.isEnabled = true
                    renewus3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewus3.isEnabled = true
                    renewus3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewus3.isEnabled = false
                    renewus3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressus3.visibility = View.GONE
                renewus3.visibility = View.VISIBLE

                renewus3.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            } else if (servidor.startsWith("us4", true)) {
                val us4time = if(timeleft <= 0) getString(R.string.expired) else tltime
                val us4tl = us4time + "+\n"+ onlineUsers +" "+ getString(R.string.online)
                renewus4.setText(us4tl)
                if (timeleft < 1) {
                    renewus4.isEnabled = true
                    renewus4.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryLight)
                } else if (renewalMinutes > timeleft){
                    renewus4.isEnabled = true
                    renewus4.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
                } else {
                    renewus4.isEnabled = false
                    renewus4.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
                }
                progressus4.visibility = View.GONE
                renewus4.visibility = View.VISIBLE

                renewus4.setOnClickListener {
                    preferences.edit().putInt("rnwserver", sindex).apply()
                    RenewStatus.update(0)
                    startActivity(Intent(this, Renew::class.java))
                }
            }
        } else{
            //error
            if (servidor.startsWith("ca1", true)) {
                renewca1.isEnabled = false

                renewca1.visibility = View.VISIBLE
                renewca1.setText(getString(R.string.erro).toUpperCase())
                renewca1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressca1.visibility = View.GONE
            }else if (servidor.startsWith("ca2", true)) {
                renewca2.isEnabled = false

                renewca2.visibility = View.VISIBLE
                renewca2.setText(getString(R.string.erro).toUpperCase())
                renewca2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressca2.visibility = View.GONE
            } else if (servidor.startsWith("de1", true)) {
                renewde1.isEnabled = false

                renewde1.visibility = View.VISIBLE
                renewde1.setText(getString(R.string.erro).toUpperCase())
                renewde1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressde1.visibility = View.GONE
            } else if (servidor.startsWith("de2", true)) {
                renewde2.isEnabled = false

                renewde2.visibility = View.VISIBLE
                renewde2.setText(getString(R.string.erro).toUpperCase())
                renewde2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressde2.visibility = View.GONE
            } else if (servidor.startsWith("fr1", true)) {
                renewfr1.isEnabled = false

                renewfr1.visibility = View.VISIBLE
                renewfr1.setText(getString(R.string.erro).toUpperCase())
                renewfr1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressfr1.visibility = View.GONE
            } else if (servidor.startsWith("fr2", true)) {
                renewfr2.isEnabled = false

                renewfr2.visibility = View.VISIBLE
                renewfr2.setText(getString(R.string.erro).toUpperCase())
                renewfr2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressfr2.visibility = View.GONE
            } else if (servidor.startsWith("hk1", true)) {
                renewhk1.isEnabled = false

                renewhk1.visibility = View.VISIBLE
                renewhk1.setText(getString(R.string.erro).toUpperCase())
                renewhk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progresshk1.visibility = View.GONE
            } else if (servidor.startsWith("uk1", true)) {
                renewuk1.isEnabled = false

                renewuk1.visibility = View.VISIBLE
                renewuk1.setText(getString(R.string.erro).toUpperCase())
                renewuk1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressuk1.visibility = View.GONE
            } else if (servidor.startsWith("uk2", true)) {
                renewuk2.isEnabled = false

                renewuk2.visibility = View.VISIBLE
                renewuk2.setText(getString(R.string.erro).toUpperCase())
                renewuk2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressuk2.visibility = View.GONE
            } else if (servidor.startsWith("uk3", true)) {
                renewuk3.isEnabled = false

                renewuk3.visibility = View.VISIBLE
                renewuk3.setText(getString(R.string.erro).toUpperCase())
                renewuk3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressuk3.visibility = View.GONE
            } else if (servidor.startsWith("us1", true)) {
                renewus1.isEnabled = false

                renewus1.visibility = View.VISIBLE
                renewus1.setText(getString(R.string.erro).toUpperCase())
                renewus1.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressus1.visibility = View.GONE
            } else if (servidor.startsWith("us2", true)) {
                renewus2.isEnabled = false

                renewus2.visibility = View.VISIBLE
                renewus2.setText(getString(R.string.erro).toUpperCase())
                renewus2.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressus2.visibility = View.GONE
            } else if (servidor.startsWith("us3", true)) {
                renewus3.isEnabled = false

                renewus3.visibility = View.VISIBLE
                renewus3.setText(getString(R.string.erro).toUpperCase())
                renewus3.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressus3.visibility = View.GONE
            } else if (servidor.startsWith("us4", true)) {
                renewus4.isEnabled = false

                renewus4.visibility = View.VISIBLE
                renewus4.setText(getString(R.string.erro).toUpperCase())
                renewus4.backgroundTintList = ContextCompat.getColorStateList(this, R.color.errorred)
                progressus4.visibility = View.GONE
            }
        }
    }

    /**
     * Started (not bound) service that runs status consults. processos is changed only in
     * onStartCommand and in stopReceiver, and both run on the main thread, so the list is never
     * edited from two threads at once.
     */
    class GetStatus : android.app.Service(){
        /**
         * Threads of the current round, in start order. Both clearing loops interrupt and remove
         * from the end until the list is empty.
         */
        private val processos = ArrayList<ServerStatusThread>()

        /**
         * One consult against one server. It takes the device id, the server's array index, the
         * host, the shared port and the app name. Its only output is the "CONSULTRPL" broadcast,
         * which run sends unless the thread has been interrupted.
         */
        private class ServerStatusThread(private val owner: GetStatus,
                                         private val userId: String,
                                         private val serverIndex: Int,
                                         private val serverHost: String,
                                         private val serverPort: Int,
                                         private val appName: String) : Thread(){
            // Tunnel method, payload and SNI host passed to sendGRHTLS. loadConfig fills them from
            // preferences, and possibly overrides them from the stored encrypted config, before
            // the socket opens.
            private var methodIndex = 0
            private var payload = ""
            private var sslHost = ""

            private val prefs = PreferenceManager.getDefaultSharedPreferences(owner.applicationContext)
            // The three Base64 constants are decoded only in loadConfig. They supply the cipher
            // transformation name, the seed passed to tunnel.pgc, and the preference key that
            // holds the stored config.
            private val encodedTransform = "QUVTL0dDTS9Ob1BhZGRpbmcK".toByteArray()
            private val encodedKeySeed = "cGVjaHBhZGVhY29jcmlkYQo=".toByteArray()
            private val encodedCfgKey = "Y3J5cHRvY29uZmlnCg==".toByteArray()
            // Each thread has its own CYVETOR instance, used both for the consult call and for
            // deriving the config key.
            private val tunnel = CYVETOR()
            // A failed consult still names its row, so that the row shows the error
            private var result = "$serverHost:$serverIndex:"

            // Expands tokens in a payload or host string. The first nine replacements ignore
            // letter case, and the rest match exactly. Both split tokens become "[split]", and the
            // literal two-character sequences backslash-n and backslash-r become real newline and
            // carriage-return characters. Example: "[method] / [protocol][crlf]Host: [host]"
            // becomes "GET / HTTP/1.1\r\nHost: " followed by serverHost.
            private fun expandPlaceholders(s: String) =
                s.replace("[crlf]",
                    "\r\n", true
                ).replace("[cr]",
                    "\r", true
                ).replace("[lf]",
                    "\n", true
                ).replace("[host]",
                    serverHost, true
                ).replace("[port]",
                    serverPort.toString(), true
                ).replace("[host_port]",
                    "$serverHost:$serverPort", true
                ).replace("[protocol]",
                    "HTTP/1.1", true
                ).replace("[method]",
                    "GET", true
                ).replace("[ua]",
                    "TLS Tunnel v1.6.8", true
                ).replace("[delay_split]",
                    "[split]", false
                ).replace("[instant_split]",
                    "[split]", false
                ).replace("[raw]",
                    "CONNECT $serverHost:$serverPort HTTP/1.1\n\n", false
                ).replace("[netdata]",
                    "CONNECT $serverHost:$serverPort HTTP/1.1\n\n", false
                ).replace("\\n",
                    "\n", false
                ).replace("\\r",
                    "\r", false
                )

            // Any exception from loading the config, connecting or the consult call is swallowed.
            // The thread then still broadcasts its default "host:index:" result, so the activity
            // turns that row into an error instead of leaving it loading.
            override fun run() {
                super.run()

                try {
                    loadConfig()

                    val socket = Socket()
                    // The connection times out after 10 000 ms. connect either returns connected
                    // or throws, which lands in the catch.
                    socket.connect(InetSocketAddress(serverHost, serverPort), 10000)

                    // socket.use closes the socket when the block ends, including when the consult
                    // call throws.
                    if(socket.isConnected) socket.use {
                        // fromSocket wraps a duplicate of the socket's descriptor. Its fd is what
                        // the tunnel call works on, and closing it below does not close the socket
                        // itself.
                        val parcelavel = android.os.ParcelFileDescriptor.fromSocket(socket)
                        // The reply is prefixed with "host:index:" so that consultReceiver can
                        // strip it and route the rest to the right row.
                        result = serverHost + ":" +
                                serverIndex.toString() + ":" +
                                tunnel.sendGRHTLS(parcelavel.fd,
                                    "TLSATIME:" + userId + ":135:" + appName + ":::",
                                    methodIndex, payload, sslHost)

                        parcelavel.close()
                    }
                }catch (ignored: Exception){}

                // Interrupting the thread only sets the flag checked here; it does not cut a
                // blocking connect or consult short. A thread interrupted by "stopConsult" or by a
                // newer CONSULT therefore finishes its work but stays silent, and no stale reply
                // reaches the rows.
                if (!isInterrupted) {
                    val reply = Intent("CONSULTRPL")
                    reply.putExtra("", result)
                    owner.sendBroadcast(reply)
                }
            }

            // Sets method, payload and SNI host for this consult. Preferences give the defaults.
            // If a stored config exists under the decoded key, it is decrypted, and its own flag
            // decides whether its values or the preferences are used.
            private fun loadConfig() {
                // A stored method index outside R.array.metodos falls back to 0. For example, with
                // 5 methods, a stored 7 becomes 0.
                methodIndex = if (prefs.getInt("metodo", 0) <
                    owner.resources.getStringArray(R.array.metodos).size
                ){
                    prefs.getInt("metodo", 0)
                }else{
                    0
                }
                payload = expandPlaceholders(prefs.getString("payload", "")!!)
                sslHost = expandPlaceholders(prefs.getString("sslhost", "")!!)

                // The stored config has the form "<version>:<Base64 of nonce followed by
                // ciphertext>". An empty or absent value skips decryption and keeps the preference
                // values.
                val config = prefs.getString(
                    String(Base64.decode(encodedCfgKey, Base64.DEFAULT)), ""
                )!!.toByteArray()
                if (config.isNotEmpty()) {
                    val cipher = Cipher.getInstance(
                        String(Base64.decode(encodedTransform, Base64.DEFAULT))
                    )
                    try {
                        val version =
                            String(config).split(':')[0]
                        val ivAndCiphertext = Base64.decode(
                            String(config).split(':')[1],
                            Base64.DEFAULT
                        )
                        // The key bytes come from tunnel.pgc applied to the decoded seed string.
                        val key: ByteArray = tunnel.pgc(
                            String(Base64.decode(encodedKeySeed, Base64.DEFAULT))
                        ).toByteArray()
                        // The first 12 bytes are the GCM nonce, the rest is the ciphertext
                        cipher.init(
                            Cipher.DECRYPT_MODE, SecretKeySpec(
                                key,
                                String(Base64.decode("QUVTCg==", Base64.DEFAULT))
                            ), GCMParameterSpec(128, ivAndCiphertext, 0, 12)
                        )
                        // doFinal reads from offset 12 to the end, skipping the nonce. A tag
                        // mismatch or a malformed field throws and lands in the catch at the
                        // bottom.
                        val stringConfig = String(cipher.doFinal(
                            ivAndCiphertext,
                            12,
                            ivAndCiphertext.size - 12
                        ))
                        // Versions below 38 use a flat ':' layout: field 1 is the flag, and fields
                        // 2 to 4 are the method, the Base64 payload and the Base64 SNI host.
                        // toBoolean is true only for "true" in any letter case.
                        if (version.toInt() < 38) {
                            if (stringConfig
                                    .split(':')[1].toBoolean()
                            ) {
                                methodIndex =
                                    stringConfig.split(':')[2].toInt()
                                payload = expandPlaceholders(
                                    String(Base64.decode(
                                        stringConfig.split(':')[3], Base64.DEFAULT
                                    ))
                                )
                                sslHost = expandPlaceholders(
                                    String(Base64.decode(
                                        stringConfig.split(':')[4], Base64.DEFAULT
                                    ))
                                )
                            } else {
                                // With the flag off, method, payload and SNI host are read back
                                // from preferences again.
                                methodIndex = prefs.getInt("metodo", 0)
                                payload = expandPlaceholders(prefs.getString("payload", "")!!)
                                sslHost = expandPlaceholders(prefs.getString("sslhost", "")!!)
                            }
                        } else {
                            // From version 38 on, the flag is the first ':' piece after the first
                            // '|'. The method, payload and SNI host are then fields 0 to 2 of the
                            // ':' split of the whole plaintext.
                            if (stringConfig
                                    .split('|')[1]
                                    .split(':')[0].toBoolean()
                            ) {
                                methodIndex =
                                    stringConfig.split(':')[0].toInt()
                                payload = expandPlaceholders(
                                    String(Base64.decode(
                                        stringConfig.split(':')[1], Base64.DEFAULT
                                    ))
                                )
                                sslHost = expandPlaceholders(
                                    String(Base64.decode(
                                        stringConfig.split(':')[2], Base64.DEFAULT
                                    ))
                                )
                            } else {
                                // With the flag off, the preference values are used, as in the
                                // older layout.
                                methodIndex = prefs.getInt("metodo", 0)
                                payload = expandPlaceholders(prefs.getString("payload", "")!!)
                                sslHost = expandPlaceholders(prefs.getString("sslhost", "")!!)
                            }
                        }
                    } catch (e: Exception) {
                        // On any failure only the method is reset to 0. The payload and SNI host
                        // keep whatever values were assigned before the exception.
                        methodIndex = 0
                    }
                }
            }
        }

        /**
         * Handles "stopConsult" from the closing activity: interrupts and drops every thread of
         * the current round, then stops the service.
         */
        private val stopReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context?, i: android.content.Intent?) {
                if (i != null && i.action == "stopConsult") {
                    try {
                        while (processos.isNotEmpty()) {
                            processos[processos.size - 1].interrupt()
                            processos.removeAt(processos.size - 1)
                        }
                        stopSelf()
                    } catch (ignored: Exception) {}
                }
            }
        }

        override fun onCreate() {
            super.onCreate()
            // Registered for the whole life of the service, so a stop request is heard even
            // between rounds.
            ContextCompat.registerReceiver(this, stopReceiver, android.content.IntentFilter("stopConsult"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        override fun onDestroy() {
            unregisterReceiver(stopReceiver)
            super.onDestroy()
        }

        /**
         * The ANDROID_ID lint warning is suppressed because that id is read on purpose and sent as
         * the user id in every consult request.
         */
        @SuppressLint("HardwareIds")
        override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
            // A null intent, which can come with a START_STICKY restart, starts no consult.
            if (intent == null) return android.app.Service.START_STICKY
            if (intent.action == "CONSULT") {
                val servers = resources.getStringArray(R.array.servidores)
                // The port comes from the R.array.portas entry at the saved "port" index. Its
                // first two characters are dropped and the rest must parse as an integer;
                // otherwise the service throws. All servers are consulted on this same port.
                val defPort = resources.getStringArray(
                    R.array.portas
                )[PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getInt("port", 0)
                ].removeRange(0, 2).toInt()

                // After a fixed 500 ms, the broadcast with the empty action re-enables the
                // activity's reload button, whatever the state of the consults.
                Thread {
                    Thread.sleep(500)
                    sendBroadcast(Intent(""))
                }.start()

                // Interrupts any earlier round before starting a new one, so only replies from the
                // newest threads are broadcast.
                try {
                    while (processos.isNotEmpty()) {
                        processos[processos.size - 1].interrupt()
                        processos.removeAt(processos.size - 1)
                    }
                } catch (ignored: Exception) {}
                // Entry 0 of R.array.servidores is skipped. Every other entry gets one thread, and
                // that thread's serverIndex is the entry's array position.
                for (i in 1 until servers.size){
                    processos.add(ServerStatusThread(this,
                        android.provider.Settings.Secure.getString(
                            this.contentResolver, android.provider.Settings.Secure.ANDROID_ID
                        ),
                        i,
                        servers[i],
                        defPort,
                        getString(R.string.app_name)
                    ))
                    // i - 1 is the index of the thread just added, because the list was emptied
                    // above and one thread is appended per loop pass.
                    processos[i - 1].start()
                }
            }
            // START_STICKY lets the system restart the service after it is killed. The restart
            // brings a null intent, which is handled at the top.
            return android.app.Service.START_STICKY
        }

        /**
         * Binding is not supported. The service is used only through startService and broadcasts.
         */
        override fun onBind(intent: android.content.Intent?): android.os.IBinder? {
            return null
        }
    }
}
