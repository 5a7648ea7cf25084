/*
 * Collects form choices for an HTTP request line and headers and turns them into a text payload
 * with literal [crlf] markers, which the user can copy or save to default shared preferences. Two
 * layouts share one screen: the form shows first, generating swaps it for the result view, and
 * going back swaps them again. Saving writes the payload plus an integer under "metodo" and closes
 * the activity, but the save button starts disabled when a certain stored setting holds text.
 */
package com.cyvetor.tlstunnel.dialogs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cyvetor.tlsdj10go.R

class PayloadGen : AppCompatActivity() {

    /**
     * Only one of these two layouts is visible at a time, and generatePayload and backToGen switch
     * between them.
     */
    private lateinit var generatePayloadLayout: LinearLayout
    private lateinit var generatedPayloadLayout: LinearLayout

    private lateinit var hostUrl: EditText

    private lateinit var methodSpinner: Spinner
    private lateinit var httpVersionSpinner: Spinner

    private lateinit var keepAliveCheckBox: CheckBox
    private lateinit var closeCheckBox: CheckBox
    private lateinit var userAgentCheckBox: CheckBox
    private lateinit var refererCheckBox: CheckBox
    private lateinit var onlineHostCheckBox: CheckBox
    private lateinit var forwardHostCheckBox: CheckBox
    private lateinit var forwardForCheckBox: CheckBox
    private lateinit var finishHeaderCheckBox: CheckBox

    private lateinit var generateButton: Button
    private lateinit var generatedPayload: EditText
    private lateinit var backToGenButton: Button
    private lateinit var copyPayloadButton: Button
    private lateinit var applyPayloadButton: Button

    /**
     * Default shared preferences, read once in onCreate and written by applyPayload.
     */
    private lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payload_gen)
        // A touch outside the window does not finish the activity, so form choices are not lost by
        // accident.
        this.setFinishOnTouchOutside(false)

        generatePayloadLayout = findViewById(R.id.generatepayloadlayout)
        generatedPayloadLayout = findViewById(R.id.generatedpayloadlayout)

        hostUrl = findViewById(R.id.hosturl)

        methodSpinner = findViewById(R.id.metodo)
        httpVersionSpinner = findViewById(R.id.httpversion)

        keepAliveCheckBox = findViewById(R.id.keepalive)
        closeCheckBox = findViewById(R.id.close)
        userAgentCheckBox = findViewById(R.id.useragent)
        refererCheckBox = findViewById(R.id.referer)
        onlineHostCheckBox = findViewById(R.id.onlinehost)
        forwardHostCheckBox = findViewById(R.id.fwrdhost)
        forwardForCheckBox = findViewById(R.id.fwrdfor)
        finishHeaderCheckBox = findViewById(R.id.finishheader)

        generateButton = findViewById(R.id.gerar)
        generatedPayload = findViewById(R.id.generatedpayload)
        backToGenButton = findViewById(R.id.backtogen)
        copyPayloadButton = findViewById(R.id.copypayload)
        applyPayloadButton = findViewById(R.id.applypayload)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Keep-alive and close exclude each other only through clicks: checking one clears the
        // other, but unchecking leaves both off, which adds no Connection header.
        keepAliveCheckBox.setOnClickListener {
            if (keepAliveCheckBox.isChecked) {
                closeCheckBox.isChecked = false
            }
        }
        closeCheckBox.setOnClickListener {
            if (closeCheckBox.isChecked) {
                keepAliveCheckBox.isChecked = false
            }
        }

        generateButton.setOnClickListener { generatePayload() }

        backToGenButton.setOnClickListener { backToGen() }

        copyPayloadButton.setOnClickListener { copyPayload() }

        applyPayloadButton.setOnClickListener { applyPayload() }

        // Applying is disabled while this stored setting is non-empty
        val storedValue = preferences.getString(String(Base64.decode("Y3J5cHRvY29uZmlnCg==".toByteArray(),Base64.DEFAULT)), "")
        // The key is decoded from Base64 at runtime. A missing key returns the "" default, so the
        // not-null assertion holds and the button stays enabled.
        if (storedValue!!.isNotEmpty()) {
            applyPayloadButton.isEnabled = false
            applyPayloadButton.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorDisabled)
        }

    }

    /**
     * Builds the payload by string concatenation in a fixed header order, and writes [crlf] as
     * literal text rather than as line breaks.
     */
    private fun generatePayload() {
        val method = methodSpinner.selectedItem.toString()
        val host =
            if (hostUrl.text.isNotEmpty()) hostUrl.text.toString() else "localhost/"
        val url = if (!Regex("://").containsMatchIn(host)) {"http://$host"} else {host}
        var payload = "$method $url ${httpVersionSpinner.selectedItem}[crlf]" +
                "Host: $url[crlf]"

        if (keepAliveCheckBox.isChecked) {
            payload += "Connection: keep-alive[crlf]"
        }
        if (closeCheckBox.isChecked) {
            payload += "Connection: close[crlf]"
        }
        if (userAgentCheckBox.isChecked) {
            // Takes its value from the JVM system property http.agent.
            payload += "User-Agent: ${System.getProperty("http.agent")}[crlf]"
        }
        if (refererCheckBox.isChecked) {
            payload += "Referer: $url[crlf]"
        }
        if (onlineHostCheckBox.isChecked) {
            payload += "X-Online-Host: $url[crlf]"
        }
        if (forwardHostCheckBox.isChecked) {
            payload += "X-Forward-Host: $url[crlf]"
        }
        if (forwardForCheckBox.isChecked) {
            payload += "X-Forwarded-For: $url[crlf]"
        }
        // An extra [crlf] after the last header marks the end of the header block. Without it, the
        // payload ends right after the final header line.
        if (finishHeaderCheckBox.isChecked) {
            payload += "[crlf]"
        }

        // Shows the result and hides the form.
        generatedPayload.setText(payload)
        generatePayloadLayout.visibility = View.GONE
        generatedPayloadLayout.visibility = View.VISIBLE
    }

    /**
     * Only changes visibility, so the form keeps its choices and the result text stays until the
     * next generate.
     */
    private fun backToGen() {
        generatePayloadLayout.visibility = View.VISIBLE
        generatedPayloadLayout.visibility = View.GONE
    }

    /**
     * Copies whatever the result field holds, including any edits the user made there, under the
     * clip label "Payload".
     */
    private fun copyPayload() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Payload", generatedPayload.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, getString(R.string.copiado), Toast.LENGTH_SHORT).show()
    }

    private fun applyPayload() {
        // Stores the result field's text under "payload" and 1 under "metodo". apply() writes
        // asynchronously, then the activity closes.
        preferences.edit().putInt("metodo", 1)
            .putString("payload", generatedPayload.text.toString()).apply()
        this.finish()
    }
}
