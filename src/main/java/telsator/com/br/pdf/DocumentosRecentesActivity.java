/*
 * Shows recently opened files in place of a directory listing, reusing the parent activity's
 * screen while turning off folder creation, context menus and deletion. loadFiles asks the shared
 * backend for recent-file records. Its callback sorts them newest first and keeps only paths that
 * still exist as regular files. View changes are then posted through runOnUiThread to install the
 * list adapter and reveal the empty message.
 */
package telsator.com.br.pdf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telsator.com.br.pdf.adapter.ItemAdapter;
import telsator.com.br.pdf.backend.Backend;
import telsator.com.br.pdf.backend.Consumer;
import telsator.com.br.pdf.entity.RecentFile;
import telsator.com.br.pdf.listener.ActionListener;

public class DocumentosRecentesActivity extends VerDocumentosDiretorioActivity {
    @Override
    public void loadFiles() {
        Backend.Companion.getSharedInstance().listRecentFiles(this, new Consumer<List<RecentFile>>() {
            @Override
            public void consume(final List<RecentFile> recentFiles) {
                // Most recently accessed first
                Collections.sort(recentFiles, new Comparator<RecentFile>() {
                    @Override
                    public int compare(RecentFile o1, RecentFile o2) {
                        // Comparing o2 against o1 gives descending order, so accessed times 200
                        // and 100 put the 200 entry first; the sort reorders the list the backend
                        // handed over.
                        return Long.valueOf(o2.getAcessedAt()).compareTo(o1.getAcessedAt());
                    }
                });
                final ArrayList<File> files = new ArrayList<>(recentFiles.size());

                for (RecentFile backendFile : recentFiles) {
                    final File file = new File(backendFile.getPath());
                    // Records whose file was deleted or is now a folder are dropped silently, so
                    // the list can be shorter than the backend result.
                    if (file.isDirectory() || !file.exists()) continue;
                    files.add(file);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((RecyclerView)findViewById(R.id.recyclerView)).setAdapter(new ItemAdapter(files, false, false, new ActionListener<View>() {
                            // Item actions do nothing on this screen.
                            @Override
                            public void handle(View data) {

                            }
                        }, (RecyclerView)findViewById(R.id.recyclerView)));
                        // The empty message is only ever made visible here, never hidden again.
                        if (files.isEmpty())
                                findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Override
    public String getWindowTitle() {
        return getString(R.string.recent);
    }

    @Override
    public boolean mustShowCreateFolderButton() {
        return false;
    }

    @Override
    public boolean mustShowContextMenu() {
        return false;
    }

    @Override
    public boolean allowItemDeletion() {
        return false;
    }
}
