/*
 * Builds an export screen that packs the app's current connection settings from shared preferences
 * into one encrypted .tls file in a public storage folder, and can also share it. onCreate binds
 * the views, restores this screen's own fields and wires the checkbox visibility. It then asks for
 * storage permissions. The share button and the menu item both run exportConfig. That method
 * checks the name, sends an existing file through confirmOverwrite, builds a colon-separated
 * record, then encrypts and writes it. The name, message and checkbox states go to the same
 * preferences through savePreferences, and loadPreferences reads them back.
 */
package com.cyvetor.tlstunnel.imex

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.PersistableBundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.preference.PreferenceManager
import com.appodeal.ads.Appodeal
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyvetor.tlsdj10go.R
import com.cyvetor.tlstunnel.servico.CYVETOR
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class Exportar : AppCompatActivity() {
    /**
     * Base64 text that is decoded only at export time and passed through CYVETOR.pgc to get the
     * key bytes.
     */
    private val encodedKeySeed = "cGVjaHBhZGVhY29jcmlkYQo=".toByteArray()
    /**
     * Resolved against the public external storage root. The trailing slash lets the config name
     * be appended directly to form the file path.
     */
    private val dirPrefix = "TLS Tunnel/"
    /**
     * Base64 text that is decoded at export time and given to Cipher.getInstance as the
     * transformation name.
     */
    private val encodedTransform = "QUVTL0dDTS9Ob1BhZGRpbmcK".toByteArray()
    private lateinit var toolbar: Toolbar
    private lateinit var cfgNameEdit: EditText
    private lateinit var shareButton: Button
    private lateinit var prefs: SharedPreferences
    private lateinit var scrollView: NestedScrollView
    private lateinit var blockMcCheck: CheckBox
    private lateinit var addMessageCheck: CheckBox
    private lateinit var messageInput: TextInputEditText
    private lateinit var messageLayout: TextInputLayout
    private lateinit var htmlSupportView: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exportar)

        toolbar = findViewById(R.id.exportb)
        cfgNameEdit = findViewById(R.id.cfgname)
        shareButton = findViewById(R.id.compartilhar)
        scrollView = findViewById(R.id.layout)
        blockMcCheck = findViewById(R.id.bloqmc)
        addMessageCheck = findViewById(R.id.addmsg)
        messageInput = findViewById(R.id.mensagem)
        messageLayout = findViewById(R.id.mensagemL)
        htmlSupportView = findViewById(R.id.htmlsupp)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Restores the checkboxes before the visibility logic below reads them, so the first
        // layout matches the saved state.
        loadPreferences()

        if (addMessageCheck.isChecked) {
            messageLayout.visibility = View.VISIBLE
            htmlSupportView.visibility = View.VISIBLE
        } else {
            messageLayout.visibility = View.GONE
            htmlSupportView.visibility = View.GONE
        }

        // Runs after the addMessage block so it can override it: the message option and its fields
        // appear only while blockMc is checked. For example, if addmsg is saved as true and bloqmc
        // as false, all three views start hidden.
        if (!blockMcCheck.isChecked) {
            addMessageCheck.visibility = View.GONE
            messageLayout.visibility = View.GONE
            htmlSupportView.visibility = View.GONE
        } else {
            addMessageCheck.visibility = View.VISIBLE
        }

        addMessageCheck.setOnCheckedChangeListener { _: CompoundButton, b: Boolean ->
            if (b) {
                messageLayout.visibility = View.VISIBLE
                htmlSupportView.visibility = View.VISIBLE
            } else {
                messageLayout.visibility = View.GONE
                htmlSupportView.visibility = View.GONE
            }
        }

        // Keeps the same rule as onCreate: unchecking hides the whole message group, and
        // re-checking restores the message fields only if addMessage is still checked.
        blockMcCheck.setOnCheckedChangeListener { _: CompoundButton, b: Boolean ->
            if (b) {
                addMessageCheck.visibility = View.VISIBLE
                if (addMessageCheck.isChecked) {
                    messageLayout.visibility = View.VISIBLE
                    htmlSupportView.visibility = View.VISIBLE
                } else {
                    messageLayout.visibility = View.GONE
                    htmlSupportView.visibility = View.GONE
                }
            } else {
                addMessageCheck.visibility = View.GONE
                messageLayout.visibility = View.GONE
                htmlSupportView.visibility = View.GONE
            }
        }



        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The user is sent back only when a rationale is due for both permissions. Otherwise
            // the request is made, and the outcome arrives in onRequestPermissionsResult under the
            // same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                && ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                Toast.makeText(
                    this,
                    this.getString(R.string.permissaon) + "\n" + this.getString(R.string.ativepermissao),
                    Toast.LENGTH_LONG
                ).show()
                onBackPressed()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 7376
                )
            }
        }


        // The share button exports and then opens a chooser. The menu item runs the same export
        // without sharing.
        shareButton.setOnClickListener { exportConfig(true) }

        Appodeal.setBannerViewId(R.id.bexport)
        Appodeal.show(this, 64)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.aplicar, menu)
        val editItem = menu?.findItem(R.id.aplicar)
        // The shared menu resource is reused, and its single item is retitled for exporting.
        editItem?.title = this.getString(R.string.mm_export)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saving here carries the name, message and checkboxes into the next visit, because
        // loadPreferences reads them back in onCreate.
        savePreferences()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.aplicar -> exportConfig()
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // This code matches the one passed to requestPermissions in onCreate, and no other
            // code is handled.
            7376 -> {
                if (grantResults.isNotEmpty()) {
                    // Any single denial shows the message and leaves the screen. The break stops a
                    // second toast or back press.
                    for (r in grantResults) if (r == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(
                            this,
                            this.getString(R.string.permissaon) + "\n" + this.getString(R.string.ativepermissao),
                            Toast.LENGTH_LONG
                        ).show()
                        onBackPressed()
                        break
                    }
                } else {
                    // An empty result array is treated like a denial.
                    Toast.makeText(
                        this,
                        this.getString(R.string.permissaon) + "\n" + this.getString(R.string.ativepermissao),
                        Toast.LENGTH_LONG
                    ).show()
                    onBackPressed()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Appodeal.setBannerViewId(R.id.bexport)
        Appodeal.onResume(this, 64)
        Appodeal.show(this, 64)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        savePreferences()
    }

    private fun savePreferences() {
        // The text fields are stored as Base64 without line wrapping. loadPreferences reverses
        // this.
        prefs.edit()
            .putString(
                "cfgname",
                String(Base64.encode(cfgNameEdit.text.toString().toByteArray(), Base64.NO_WRAP))
            )
            .putString(
                "mensagem",
                String(Base64.encode(messageInput.text.toString().toByteArray(), Base64.NO_WRAP))
            )
            .putBoolean("bloqmc", blockMcCheck.isChecked)
            .putBoolean("addmsg", addMessageCheck.isChecked)
            .apply()
    }

    /**
     * sharing opens a send chooser after writing. overwrite is true only when confirmOverwrite
     * re-enters after the user agrees.
     */
    private fun exportConfig(sharing: Boolean = false, overwrite: Boolean = false) {
        if (cfgNameEdit.text.isEmpty()) {
            cfgNameEdit.error = this.getString(R.string.vvazio)
            scrollView.scrollTo(0, 0)
            cfgNameEdit.requestFocus()
            return
        }

        // This creates one directory level only. Its result is ignored, so a folder that already
        // exists is fine.
        Environment.getExternalStoragePublicDirectory(dirPrefix).mkdir()

        val cfgFile =
            Environment.getExternalStoragePublicDirectory(dirPrefix + cfgNameEdit.text.toString() + ".tls")

        // On the first pass an existing file stops the export and opens the dialog. The dialog's
        // positive button calls back here with overwrite set, which deletes the file and
        // continues.
        if (cfgFile.exists() and !overwrite) {
            confirmOverwrite(sharing)
            cfgNameEdit.error = this.getString(R.string.arqexiste) + "\n" + cfgFile.path
            return
        } else if (cfgFile.exists() and overwrite) {
            cfgFile.delete()
        }

        try {
            // createNewFile returns false when the file already exists or can't be made, and it
            // throws on I/O or security errors. Both cases end with the same field error.
            if (!cfgFile.createNewFile()) {
                cfgNameEdit.error = this.getString(R.string.errocriar)
                return
            }
        } catch (e: Exception) {
            cfgNameEdit.error = this.getString(R.string.errocriar)
            return
        }

        // Conf normal
        val metodo = prefs.getInt("metodo", 0)
        // Line breaks become two-character escapes before Base64. The standard Base64 alphabet has
        // no colon, so encoded fields can't clash with the ':' separators.
        val payload = String(
            Base64.encode(
                prefs.getString("payload", "")!!.replace("\n", "\\n").replace("\r", "\\r")
                    .toByteArray(), Base64.NO_WRAP
            )
        )
        val sslHost =
            String(Base64.encode(prefs.getString("sslhost", "")!!.toByteArray(), Base64.NO_WRAP))
        val server = prefs.getInt("server", 0)
        val port = prefs.getInt("port", 0)
        // Record layout is method:payload:sslhost:message:server:port:|flag:. For example, method
        // 2, port 443, server 5 and no message give "2:P:S::5:443:|true:", where P and S are the
        // encoded fields.
        var newConfig = "$metodo:$payload:$sslHost:"

        // MOD message
        newConfig += if (addMessageCheck.isChecked) {
            "${
                String(
                    Base64.encode(
                        messageInput.text.toString()
                            .replace("\n", "\\n").toByteArray(), Base64.NO_WRAP
                    )
                )
            }:$server:$port:"
        } else ":$server:$port:"

        // MOD block
        val blockFlag =
            (blockMcCheck.isChecked and (payload.isNotEmpty() or sslHost.isNotEmpty())).toString()
        // The flag is true only when blockMc is checked and at least one of the encoded payload or
        // SSL host is non-empty.
        newConfig += "|$blockFlag:"


        // File content: "135:" followed by Base64 of IV + ciphertext
        val cipher = Cipher.getInstance(String(Base64.decode(encodedTransform, Base64.DEFAULT)))
        // The key bytes are whatever pgc returns for the decoded seed. Their length must suit
        // the cipher, or init throws.
        val secretKey = SecretKeySpec(
            CYVETOR().pgc(
                String(
                    Base64.decode(
                        encodedKeySeed,
                        Base64.DEFAULT
                    )
                )
            ).toByteArray(), String(Base64.decode("QUVTCg==", Base64.DEFAULT))
        )
        // No IV is passed here, so the IV that init chooses is read back from cipher.iv and placed
        // ahead of the ciphertext. A reader can then split it off.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // Base64.DEFAULT wraps long output with line breaks. The file is the plain "135:" marker
        // followed by that text.
        val data = "135:".toByteArray() + Base64
            .encode(cipher.iv + cipher.doFinal(newConfig.toByteArray()), Base64.DEFAULT)

        // This runs after the read-only flag was cleared on the overwrite path, since the file was
        // deleted and recreated.
        cfgFile.writeBytes(data)

        cfgFile.setReadOnly()

        if (sharing) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    baseContext,
                    "com.cyvetor.tlstunnel.configs",
                    cfgFile
                )
            )
            intent.type = "*/*"
            // Lets the receiving app read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, this.getString(R.string.enviarpara)))
        }
        Toast.makeText(
            this,
            this.getString(R.string.salvoem) + ": " + cfgFile.path,
            Toast.LENGTH_LONG
        ).show()
        // Leaving the screen triggers onDestroy, which saves the form fields.
        onBackPressed()
    }

    /**
     * Called from exportConfig when the target exists. Cancelling only closes the dialog, so the
     * error set on the name field remains.
     */
    private fun confirmOverwrite(sharing: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.ThDialogos)
        builder.setMessage(R.string.arqexiste)
            .setPositiveButton(R.string.sobrescrever) { dialog: DialogInterface, _: Int ->
                exportConfig(sharing, true)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancelar, DismissOnClickListener)
        builder.show()
    }

    private fun loadPreferences() {
        cfgNameEdit.setText(
            try {
                // If a stored value is malformed, decoding throws and the field falls back to
                // empty text instead of crashing onCreate.
                String(Base64.decode(prefs.getString("cfgname", ""), Base64.DEFAULT))
            } catch (e: Exception) {
                ""
            }
        )
        messageInput.setText(
            try {
                String(Base64.decode(prefs.getString("mensagem", ""), Base64.DEFAULT))
            } catch (e: Exception) {
                ""
            }
        )
        blockMcCheck.isChecked = prefs.getBoolean("bloqmc", false)
        addMessageCheck.isChecked = prefs.getBoolean("addmsg", false)
    }

    /**
     * One stateless listener shared by every dialog that only needs to close on cancel.
     */
    private object DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, p1: Int) {
            dialog.dismiss()
        }
    }
}
