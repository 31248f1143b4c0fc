package telsator.com.br.pdf

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.print.PrintManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import telsator.com.br.pdf.adapter.PdfPrintDocumentAdapter
import telsator.com.br.pdf.extensions.async
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * isActive is true only between onStart and onStop, that is, while the activity is visible.
 */
open class BaseActivity : AppCompatActivity() {
    var isActive = false
        private set
    var uiIsHidden = false
    /**
     * Read from the system on every access, not cached.
     */
    val uid: String
        get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    val permissionRequestCode: Int = 1

    /**
     * Wraps the base context so Calligraphy can apply its fonts to views this activity inflates.
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context))
    }

    /**
     * Up acts like Back; returning true stops any further up navigation.
     */
    override fun onNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }

    override fun onStart() {
        super.onStart()
        isActive = true
    }

    override fun onStop() {
        super.onStop()
        isActive = false
    }

    open fun permissions(): Array<String> = emptyArray()
    open fun onPermissionsNotGranted() {

    }

    open fun onAllPermissionsGranted() {

    }

    /**
     * No ads during the sabado() window or on the first run.
     */
    fun mustShowAd(): Boolean {
        return !sabado() && !firstRun()
    }

    fun firstRun(): Boolean {
        return PDFApplication.instance.firstRun
    }

    /**
     * Permissions are rechecked on every resume, so onAllPermissionsGranted runs each time the
     * activity returns while they are held. With an empty permissions() list it is called
     * directly.
     */
    override fun onResume() {
        super.onResume()
        if (!hasPermissions()) requestPermissions()
        else onAllPermissionsGranted()
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            permissions(),
            permissionRequestCode
        )
    }

    fun hasPermissions(): Boolean {
        permissions().forEach {
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) return false
        }
        return true
    }

    // From Friday after 18h until Saturday before 18h
    fun sabado(): Boolean {
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_WEEK)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        return (day == Calendar.FRIDAY && hour > 18) || (day == Calendar.SATURDAY && hour < 18)
    }

    fun share(files: List<File>) {
        val intent: Intent = if (files.size > 1) Intent(Intent.ACTION_SEND_MULTIPLE) else Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.type = "application/pdf"

        val uris = mutableListOf<Uri>()
        // Files that FileProvider cannot map are skipped, so uris may be shorter than files.
        files.forEach {
            try {
                val uri = FileProvider.getUriForFile(
                    this,
                    getString(R.string.file_provider_authority),
                    it
                )
                uris.add(uri)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // EXTRA_STREAM must be a single Uri for ACTION_SEND and a list for ACTION_SEND_MULTIPLE.
        if(uris.size == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getText(R.string.share_file))

        startActivity(Intent.createChooser(intent, resources.getText(R.string.share_file)))
    }

    fun shareSingle(it: File) {
        share(arrayListOf(it))
    }

    fun printSinglePdf(pdfName: String, file: File) {
        async {
            try {
                val manager = this.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val printAdapter = PdfPrintDocumentAdapter(file.inputStream(), pdfName)
                manager.print(pdfName, printAdapter, null)
            } catch (ex: Exception) {
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.cold_not_print_file), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestCode is not checked. An empty grantResults counts as granted, since all() is true
        // for no elements.
        val permitted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (permitted) onAllPermissionsGranted()
        else onPermissionsNotGranted()
    }

    fun hide(vararg view: View) {
        // INVISIBLE keeps each view's layout space, unlike GONE.
        view.forEach { it.visibility = View.INVISIBLE }
    }

    fun show(vararg view: View) {
        view.forEach { it.visibility = View.VISIBLE }
    }
}
