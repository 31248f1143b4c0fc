/*
 * Base fragment that shows a list of T items, letting callers feed, hide and read it and attach
 * click and multi-select listeners without knowing the concrete view.
 */
package telsator.com.br.pdf.fragment.view;

import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class ViewFragment<T> extends Fragment {

    public abstract void display(List<T> content, boolean clearDataset);

    public abstract void hideContent();

    public abstract void showContent();

    public abstract boolean isDatasetEmpty();

    public abstract List<T> getData();

    public abstract void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener multiChoiceModeListener);

    public abstract void setViewOnItemClickListener(AdapterView.OnItemClickListener listener);

    public abstract T getItem(int index);
}
