/*
 * Asks another app for one photo and answers with the file it went to: onCreate names the file and
 * starts the capture, and onActivityResult replies and finishes, so each launch serves one
 * capture.
 */
package telsator.com.br.pdf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File

/**
 * Asks the device's camera for one photo into a new .jpg in the public Pictures folder, and
 * answers RESULT_OK with that File under "FILE", or RESULT_CANCELED.
 */
class CameraActivity : AppCompatActivity() {

    companion object {
        val REQUEST_CODE_CAPTURE = 1
        val FILE = "FILE"
    }

    /**
     * Set in onCreate and read again in onActivityResult, so the reply names the file the camera
     * was told to fill.
     */
    private lateinit var photo: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        pictures.mkdirs()
        photo = File(pictures, "IMG_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws unless the provider behind this authority covers the Pictures
        // folder.
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), photo)
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CODE_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The camera's own data intent is not read; the reply carries only this File.
            setResult(Activity.RESULT_OK, Intent().putExtra(FILE, photo))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }
}
