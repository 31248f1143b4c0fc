/*
 * Opens a text document handed over in the launching intent. The full-screen splash stays up while
 * openDocument, inside the async block, resolves the intent's URI to a real file path, copies that
 * file into the cache directory under its own name, and starts ViewTxtActivity with the copy's
 * path.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast

import java.io.File

import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.getRealPath
import telsator.com.br.pdf.util.FileUtils

class SplashTxtActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        openDocument()
    }

    private fun openDocument() {
        async({
            val result = Intent(this@SplashTxtActivity, ViewTxtActivity::class.java)
            try{
                val file = File(intent.data.getRealPath(this@SplashTxtActivity))
                // Copy into the cache so the viewer reads a local file
                val validFile = File(cacheDir,file.name)
                FileUtils.savefile(Uri.parse(file.absolutePath), validFile)
                result.putExtra(ViewTxtActivity.ARG_PATH, validFile.absolutePath)
            }catch (e:Exception){
                // On any failure while resolving or copying, a toast is posted through
                // runOnUiThread and the splash closes without starting the viewer.
                runOnUiThread { Toast.makeText(this, getString(R.string.cold_not_open_file), Toast.LENGTH_SHORT).show() }
                finish()
                return@async
            }
            startActivity(result)
            finish()
        })
    }
}
