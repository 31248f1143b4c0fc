/*
 * Shows a splash layout for one second, then opens the image-to-PDF screen in camera-start mode.
 * It finishes itself so that back does not return to the splash.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class ScannerSplashActivity : AppCompatActivity() {

    /**
     * Kept as a field so that onDestroy can drop the pending delayed launch.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner_splash)

        handler.postDelayed({
            startActivity(Intent(this, ConvertImageToPdfActivity::class.java)
                    .putExtra(ConvertImageToPdfActivity.MODE, ConvertImageToPdfActivity.MODE_START_WITH_CAMERA))
            finish()
        }, 1000)
    }

    // Leaving the splash before the delay cancels the camera screen.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
