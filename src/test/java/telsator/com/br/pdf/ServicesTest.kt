/*
 * Tests app pieces that live outside a single screen: share intents, the grid fragment, push
 * messages, crash reports posted over HTTP, and the one-time move of recent files from Firebase
 * into Paper. Tests that depend on Needle background work call drainBackground before reading
 * results. The crash test runs a local HttpServer and points ClientApi at it through a system
 * property, then clears that property afterwards.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import io.paperdb.Paper
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import needle.Needle
import org.acra.ReportField
import org.acra.collector.CrashReportData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import telsator.com.br.pdf.backend.Backend
import telsator.com.br.pdf.crash.SlackCrashSender
import telsator.com.br.pdf.entity.RecentFile
import telsator.com.br.pdf.extensions.generateIdentifier
import telsator.com.br.pdf.fragment.view.GridViewFragment
import telsator.com.br.pdf.network.ClientApi
import telsator.com.br.pdf.service.PDFNotificationService

class ServicesTest : AppTestBase() {
    private fun plainActivity() = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    /** Waits until every task handed to Needle's background pool so far has finished: 3 tasks run at once only then. */
    private fun drainBackground() {
        // Each task counts down and then blocks until all three have done so, so no task frees its
        // thread early. The 10-second await bounds the wait if three threads never become free at
        // once.
        val all = CountDownLatch(3)
        repeat(3) { Needle.onBackgroundThread().execute { all.countDown(); all.await(10, TimeUnit.SECONDS) } }
        waitFor { all.count == 0L }
        // Runs whatever the finished tasks left on the main looper before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun shareSendsFileProviderUris() {
        val dir = Environment.getExternalStorageDirectory()
        val a = File(dir, "a.pdf").apply { writeText("a") }
        val b = File(dir, "b.pdf").apply { writeText("b") }
        val activity = plainActivity()
        // A shared file must go out as a FileProvider content address, never as a file path.
        val uriA = Uri.parse("content://telsator.com.br.pdf.fileprovider/external/a.pdf")
        val uriB = Uri.parse("content://telsator.com.br.pdf.fileprovider/external/b.pdf")

        // One file is sent as ACTION_SEND with a single EXTRA_STREAM, wrapped in a chooser.
        activity.share(listOf(a))
        var chooser = nextStarted(activity)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        var send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uriA, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Two files are sent as ACTION_SEND_MULTIPLE, with the addresses listed in the order the
        // files were given.
        activity.share(listOf(a, b))
        send = nextStarted(activity)!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(uriA, uriB), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun gridFragmentShowsFilesOrNoDocuments() {
        val activity = plainActivity()
        // Adds a new GridViewFragment to the activity's content. The file list is passed under
        // ArrayList's class name as the key, and commitNow makes the view exist before
        // requireView.
        fun show(files: ArrayList<File>) = GridViewFragment().apply {
            arguments = Bundle().apply { putSerializable(ArrayList::class.java.name, files) }
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, this).commitNow()
        }.requireView()
        val doc = File(Environment.getExternalStorageDirectory(), "doc.pdf").apply { writeText("x") }
        val folder = File(Environment.getExternalStorageDirectory(), "folder").apply { mkdir() }
        val notes = File(Environment.getExternalStorageDirectory(), "notes.txt").apply { writeText("x") }

        val full = show(arrayListOf(doc, folder, notes))
        val grid = full.findViewById<GridView>(R.id.itens)
        val cell = grid.adapter.getView(0, null, grid)
        assertEquals(3, grid.adapter.count)
        assertEquals("doc.pdf", cell.findViewById<TextView>(R.id.textView3).text.toString())
        // The folder's cell, recycled for a plain file, keeps no folder icon.
        val reused = grid.adapter.getView(2, grid.adapter.getView(1, null, grid), grid)
        assertNull(reused.findViewById<ImageView>(R.id.imageView3).drawable)
        // With files, the empty message is INVISIBLE, not GONE. With an empty list it is VISIBLE.
        assertEquals(View.INVISIBLE, full.findViewById<View>(R.id.no_documents).visibility)
        assertEquals(View.VISIBLE, show(arrayListOf()).findViewById<View>(R.id.no_documents).visibility)
    }

    @Test
    fun pushOpensOnlyStoreLinks() {
        val service = Robolectric.buildService(PDFNotificationService::class.java).create().get()
        // The body data carries the text of the notification that the service reads as a link.
        fun receive(body: String) =
            service.onMessageReceived(RemoteMessage.Builder("x").addData("gcm.n.e", "1").addData("gcm.n.body", body).build())
        val link = "https://play.google.com/store/apps/details?id=com.example"

        receive(link)
        val open = shadowOf(app).nextStartedActivity!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(link), open.data)
        receive("https://example.com/news")
        // A link that is not to the store starts no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun crashReportIsPostedWithStackTraceAndAppName() {
        var body = ""
        val received = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back through server.address. The
        // handler keeps a POST body, replies with the four bytes "\"ok\"", and only then counts
        // down.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") body = exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write("\"ok\"".toByteArray()) }
            received.countDown()
        }
        server.start()
        try {
            // The property is set before ClientApi.initialize, so the client is built against the
            // local server.
            System.setProperty("slack.endpoint", "http://127.0.0.1:${server.address.port}")
            ClientApi.initialize()
            val data = CrashReportData().apply {
                put(ReportField.REPORT_ID, "r-1")
                put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)")
            }
            SlackCrashSender().send(app, data)
            assertTrue(received.await(10, TimeUnit.SECONDS))
            val text = JSONObject(body).getString("text")
            // The text must open with the app name and the REPORT_ID, then carry the stack trace
            // unchanged, including its newline and tab.
            assertTrue(text, text.startsWith("PDF Reader crash r-1"))
            assertTrue(text, text.contains("java.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)"))
            // Waits for ClientApi to log under its tag before the finally block stops the server.
            waitFor { ShadowLog.getLogsForTag("ClientApi").isNotEmpty() }
        } finally {
            // The property is cleared and the server stopped even when an assertion fails, so
            // later tests never see this endpoint.
            System.clearProperty("slack.endpoint")
            server.stop(0)
        }
    }

    @Test
    fun recentFilesMigrateFromFirebaseOnce() {
        // Background work already queued must finish before Paper is wiped, or it could write into
        // the fresh book.
        drainBackground()
        Paper.book().destroy()
        val user = FirebaseDatabase.getInstance().reference.child("recent_files").child("test-device")
        fun recent(path: String, at: Long) = RecentFile().apply { this.path = path; acessedAt = at }
        // Each record is stored under "recent_files-" plus the generateIdentifier of its path.
        fun stored(path: String) = Paper.book().read<RecentFile>("recent_files-" + path.generateIdentifier())
        user.setValue(listOf(recent("/docs/a.pdf", 1), recent("/docs/b.pdf", 2)))
        val activity = plainActivity()

        Backend.sharedInstance.migrateFirebase(activity)
        drainBackground()
        assertEquals(2L, stored("/docs/b.pdf")!!.acessedAt)
        assertEquals("/docs/a.pdf", stored("/docs/a.pdf")!!.path)

        // A second migration with new data must store nothing. After it, c.pdf is absent and the
        // count of recent_files- keys stays at 2.
        user.setValue(listOf(recent("/docs/c.pdf", 3)))
        Backend.sharedInstance.migrateFirebase(activity)
        drainBackground()
        assertNull(stored("/docs/c.pdf"))
        assertEquals(2, Paper.book().allKeys.count { it.startsWith("recent_files-") })
    }
}
