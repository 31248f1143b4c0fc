/*
 * Shows a list of files in a multi-select grid and meets the ViewFragment contract through the
 * grid's adapter. onCreateView inflates the layout and attaches any listeners stored earlier.
 * onActivityCreated then shows a file list passed in the fragment arguments. The data methods all
 * read the grid's adapter, so onCreateView and a first display call must run before them.
 */
package telsator.com.br.pdf.fragment.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telsator.com.br.pdf.R;

public class GridViewFragment extends ViewFragment<File> {
    /**
     * Null until onCreateView runs; the listener setters check it to choose between attaching now
     * and storing for later.
     */
    private GridView mGridView;
    private View mRootView;
    /**
     * Stored here when set before the view exists, then attached in onCreateView.
     */
    private AdapterView.OnItemClickListener listener;
    private AbsListView.MultiChoiceModeListener displayViewMultiChoiceModeListener;

    @Override
    public void display(List<File> content, boolean clearDataset) {
        // A true flag appends to the adapter already set, which must exist; false replaces it with
        // a new adapter holding content.
        if (clearDataset) {
            ((GridViewFileAdapter) mGridView.getAdapter()).addAll(content);
            ((GridViewFileAdapter) mGridView.getAdapter()).notifyDataSetChanged();
        } else {
            mGridView.setAdapter(new GridViewFileAdapter(getActivity(), content));
        }
        // The no_documents view is visible only while the adapter has no items.
        mRootView.findViewById(R.id.no_documents).setVisibility(isDatasetEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void hideContent() {
        mGridView.setVisibility(View.INVISIBLE);
        // Hidden together with the grid so the empty message does not show while content is
        // hidden.
        mRootView.findViewById(R.id.no_documents).setVisibility(View.INVISIBLE);
    }

    @Override
    public void showContent() {
        mGridView.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.no_documents).setVisibility(isDatasetEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isDatasetEmpty() {
        return mGridView.getAdapter().isEmpty();
    }

    @Override
    public List<File> getData() {
        return ((GridViewFileAdapter) mGridView.getAdapter()).getCopyOfData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_grid_file_browser, container, false);
        mGridView = mRootView.findViewById(R.id.itens);
        if (listener != null) {
            mGridView.setOnItemClickListener(listener);
        }
        if (displayViewMultiChoiceModeListener != null) {
            mGridView.setMultiChoiceModeListener(displayViewMultiChoiceModeListener);
        }
        // Modal multiple choice lets a long press start the action mode that the multi-choice
        // listener handles.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        return mRootView;
    }

    @Override
    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener multiChoiceModeListener) {
        if (mGridView != null) {
            mGridView.setMultiChoiceModeListener(multiChoiceModeListener);
        } else {
            this.displayViewMultiChoiceModeListener = multiChoiceModeListener;
        }
    }

    @Override
    public void setViewOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (mGridView != null) {
            this.listener = listener;
            mGridView.setOnItemClickListener(listener);
        } else {
            this.listener = listener;
        }
    }

    @Override
    public File getItem(int index) {
        return (File) mGridView.getAdapter().getItem(index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The files are read under the ArrayList class name key; a value that is not a list
            // fails at this cast.
            if (args.containsKey(ArrayList.class.getName())) {
                List<File> files = (List<File>) args.get(ArrayList.class.getName());
                display(files, false);
            }
        }
    }
}
