package telsator.com.br.pdf

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import java.io.File

import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.generateIdentifier
import telsator.com.br.pdf.util.FileUtils

class SplashViewImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash_image)
        openImage()
    }

    private fun openImage() {
        async({
            // Evaluating the getter here keeps any cache copy inside the async block.
            val file = argumentFile
            startActivity(Intent(this@SplashViewImageActivity, ViewImageActivity::class.java)
                    .putExtra(ViewImageActivity.FILE, file))
            finish()
        })
    }

    private val argumentFile: File
        get() {
            val uri = intent.data
            if (uri.toString().startsWith("file://")) {
                return File(uri.path)
            } else {
                // Non-file URIs are copied into the cache, reusing an earlier copy if present
                val identifier = uri.path
                // The name comes only from the URI path, so the same path always maps to the same
                // cache file. It takes an image extension, as the viewer lists only images.
                val cachedFile = File(cacheDir, identifier.generateIdentifier() + ".jpg")
                if (cachedFile.exists())
                    return cachedFile
                else {
                    FileUtils.savefile(intent.data, cachedFile)
                    return cachedFile
                }
            }
        }
}
