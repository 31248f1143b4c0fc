/*
 * Stores reading state in Paper's default book: recent files under keys starting "recent_files-",
 * each document's last page under "read_history-", and a library list under "library-files". All
 * callers share sharedInstance. Reads happen inside async blocks or on the serial readHistory
 * queue. Each result goes to a Consumer through the given Activity's runOnUiThread.
 * migrateFirebase copies Firebase recent files once into the same keys that listRecentFiles scans.
 */
package telsator.com.br.pdf.backend

import android.app.Activity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.paperdb.Paper
import needle.Needle
import java.util.Date
import telsator.com.br.pdf.BaseActivity
import telsator.com.br.pdf.entity.LibraryFile
import telsator.com.br.pdf.entity.ReadHistory
import telsator.com.br.pdf.entity.RecentFile
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.generateIdentifier

/**
 * The private constructor leaves sharedInstance as the only instance, so every caller goes through
 * one readHistory queue.
 */
class Backend private constructor() {

    // History is read and written in order on one thread, so the viewer reads the last page
    // before the page change of its first jump overwrites it.
    private val readHistory = Needle.onBackgroundThread().withTaskType("read_history").serially()

    fun registerRecentFile(path: String) {
        async {
            val file = RecentFile().apply {
                this.path = path
                this.acessedAt = Date().time
            }

            this.registerRecentFile(file)
        }
    }

    private fun registerRecentFile(recentFile: RecentFile) {
        // The key is built from the path alone, and its prefix must match the filter in
        // listRecentFiles.
        val key = "recent_files-" + recentFile.path.generateIdentifier()
        Paper.book().write(key, recentFile)
    }

    fun migrateFirebase(context: BaseActivity) {
        async {
            this.migrateRecentFiles(context)
        }
    }

    // Copies the user's recent files from Firebase into local storage once
    private fun migrateRecentFiles(context: BaseActivity) {
        val uid = context.uid

        // Defaults to false, so the migration runs when no flag is stored.
        val isComplete = Paper.book().read("firebase-recent-files-migration-complete", false)!!
        if(isComplete)
            return

        val database = FirebaseDatabase.getInstance()
        // The single-value listener fires once with the user's whole recent_files subtree and is
        // then removed.
        database.reference.child("recent_files").child(uid)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        for (postSnapshot in dataSnapshot.children) {
                            try {
                                val item = postSnapshot.getValue(RecentFile::class.java)!!
                                this@Backend.registerRecentFile(item)
                            } catch (exception: Exception) {
                                // entries that can't be read are skipped
                            }
                        }

                        // Set only after a successful read, even if some entries were skipped.
                        // onCancelled leaves it unset, so a failed read is tried again on the next
                        // migrateFirebase call.
                        Paper.book().write("firebase-recent-files-migration-complete", true)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
    }

    fun listLibraryFiles(context: Activity, consumer: Consumer<List<LibraryFile>>) {
        async {
            try {
                // No default is given, so if this key was never written the consumer gets null.
                val list = Paper.book().read<List<LibraryFile>>("library-files")

                context.runOnUiThread {
                    consumer.consume(list)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun listRecentFiles(context: Activity, consumer: Consumer<List<RecentFile>>) {
        async {
            try {
                val list = ArrayList<RecentFile>()

                // Every key in the book is scanned. The list follows key order, not acessedAt, so
                // sorting by time is left to the consumer.
                val all = Paper.book().allKeys
                val keys = all.filter {
                    it.startsWith("recent_files-")
                }

                keys.forEach {
                    try {
                        list.add(Paper.book().read<RecentFile>(it)!!)
                    } catch (exception: Exception) {
                        // entries that can't be read are skipped
                    }
                }

                context.runOnUiThread {
                    consumer.consume(list)
                }

            }catch (e: Exception) {
                // Failures outside the per-entry catch are only printed, and the consumer is then
                // never called.
                e.printStackTrace()
            }
        }
    }

    fun registerPageChange(path: String, page: Int) {
        readHistory.execute {
            try {
                // Each call replaces the whole ReadHistory, keeping only the latest page per path.
                val key = "read_history-" + path.generateIdentifier()
                Paper.book().write(key, ReadHistory().apply {
                    this.lastPage = page
                })
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun findLastReadedPage(context: Activity, path: String, consumer: Consumer<Int>) {
        readHistory.execute {
            try {
                val key = "read_history-" + path.generateIdentifier()

                // When nothing is stored for this path, Paper returns the supplied ReadHistory(0).
                val item = Paper.book().read(key, ReadHistory(0))!!
                context.runOnUiThread {
                    consumer.consume(item.lastPage)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        val sharedInstance = Backend()
    }
}
