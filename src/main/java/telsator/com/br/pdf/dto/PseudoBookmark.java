/*
 * Lets a hand-made drawer entry stand wherever pdfium's Bookmark is expected, with the getters
 * overridden to read plain fields that the setters fill.
 */
package telsator.com.br.pdf.dto;

import com.shockwave.pdfium.PdfDocument;

import java.util.Collections;
import java.util.List;

/**
 * A drawer entry that is not in the document's outline, with a title and page set by hand.
 */
public class PseudoBookmark extends PdfDocument.Bookmark {

    private String title;
    private long pageIdx;

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public long getPageIdx() {
        return pageIdx;
    }

    public void setPageIdx(long pageIdx) {
        this.pageIdx = pageIdx;
    }

    /**
     * Always a leaf: no child entries, whatever the document's outline holds.
     */
    @Override
    public List<PdfDocument.Bookmark> getChildren() {
        return Collections.emptyList();
    }
}
