// Stand-in for the native pdfium-android library (which cannot load on a JVM); the pages are rendered with Apache PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import com.shockwave.pdfium.util.Size;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Every call on a document is synchronized on it, since PDFView renders on a background thread. */
public class PdfiumCore {
    private final int dpi;

    public PdfiumCore(Context ctx) {
        dpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The stream is left open: the descriptor belongs to fd, which closeDocument closes.
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        // A wrong or missing password makes PDFBox throw its InvalidPasswordException here, where
        // pdfium throws PdfPasswordException.
        return new PdfDocument(PDDocument.load(in, password == null ? "" : password), fd);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(PDDocument.load(data, password == null ? "" : password), null);
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.doc.getNumberOfPages();
        }
    }

    /** Checks that the page exists; PDFBox needs no opened page, so the page index is the handle. */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            doc.doc.getPage(pageIndex);
            return pageIndex;
        }
    }

    /** Width and height in points of the page as displayed: crop box, turned by the page rotation. */
    private static float[] pointSize(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            PDPage p = doc.doc.getPage(pageIndex);
            PDRectangle c = p.getCropBox();
            return p.getRotation() % 180 == 0
                    ? new float[] {c.getWidth(), c.getHeight()}
                    : new float[] {c.getHeight(), c.getWidth()};
        }
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        return (int) pointSize(doc, pageIndex)[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        return (int) pointSize(doc, pageIndex)[1];
    }

    /** Page size in pixels at the screen density the core was created with. */
    public Size getPageSize(PdfDocument doc, int pageIndex) {
        float[] s = pointSize(doc, pageIndex);
        return new Size((int) (s[0] * dpi / 72), (int) (s[1] * dpi / 72));
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    /** Draws the page scaled to drawSizeX x drawSizeY with its top left corner at startX,startY of the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        bitmap.setPixels(render(doc, pageIndex, w, h, startX, startY, drawSizeX, drawSizeY, renderAnnot), 0, w, 0, 0, w, h);
    }

    private static int[] render(PdfDocument doc, int pageIndex, int w, int h,
                                int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, w, h);
        g.translate(startX, startY);
        float[] s = pointSize(doc, pageIndex);
        synchronized (doc) {
            PDFRenderer renderer = new PDFRenderer(doc.doc);
            renderer.setAnnotationsFilter(a -> renderAnnot);
            try {
                renderer.renderPageToGraphics(pageIndex, g, drawSizeX / s[0], drawSizeY / s[1]);
            } catch (IOException e) {
                e.printStackTrace(); // pdfium also only logs a failed render
            }
        }
        g.dispose();
        return img.getRGB(0, 0, w, h, null, 0, w);
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> list = new ArrayList<>();
        synchronized (doc) {
            PDOutlineNode outline = doc.doc.getDocumentCatalog().getDocumentOutline();
            if (outline != null) addBookmarks(doc.doc, outline, list);
        }
        return list;
    }

    private static void addBookmarks(PDDocument d, PDOutlineNode node, List<PdfDocument.Bookmark> list) {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark b = new PdfDocument.Bookmark();
            b.title = item.getTitle();
            try {
                b.pageIdx = pageOf(d, item.getDestination(), item.getAction());
            } catch (IOException e) {
                b.pageIdx = -1;
            }
            addBookmarks(d, item, b.children);
            list.add(b);
        }
    }

    /** Index of the page a destination (or else a GoTo action) points to, -1 if none. */
    private static int pageOf(PDDocument d, PDDestination dest, PDAction action) throws IOException {
        if (dest == null && action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
        if (dest instanceof PDNamedDestination) {
            dest = d.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        }
        return dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
    }

    /** Missing entries are null; dates are the raw PDF date strings. */
    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        PdfDocument.Meta m = new PdfDocument.Meta();
        synchronized (doc) {
            PDDocumentInformation info = doc.doc.getDocumentInformation();
            m.title = info.getCustomMetadataValue("Title");
            m.author = info.getCustomMetadataValue("Author");
            m.subject = info.getCustomMetadataValue("Subject");
            m.keywords = info.getCustomMetadataValue("Keywords");
            m.creator = info.getCustomMetadataValue("Creator");
            m.producer = info.getCustomMetadataValue("Producer");
            m.creationDate = info.getCustomMetadataValue("CreationDate");
            m.modDate = info.getCustomMetadataValue("ModDate");
        }
        return m;
    }

    /** Link annotations that go to a page or a URI; bounds in page points. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        synchronized (doc) {
            try {
                for (PDAnnotation a : doc.doc.getPage(pageIndex).getAnnotations()) {
                    if (!(a instanceof PDAnnotationLink)) continue;
                    PDAnnotationLink link = (PDAnnotationLink) a;
                    PDAction action = link.getAction();
                    int page = pageOf(doc.doc, link.getDestination(), action);
                    String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                    PDRectangle r = link.getRectangle();
                    if (r != null && (page >= 0 || uri != null)) {
                        RectF bounds = new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
                        links.add(new PdfDocument.Link(bounds, page >= 0 ? page : null, uri));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return links;
    }

    /**
     * Maps a rectangle in page points to the pixels of the page drawn at startX,startY with size
     * sizeX x sizeY, as renderPageBitmap draws it. Only rotate 0 (what PDFView passes) is supported.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY,
                                 int sizeX, int sizeY, int rotate, RectF coords) {
        AffineTransform t;
        synchronized (doc) {
            PDPage p = doc.doc.getPage(pageIndex);
            PDRectangle c = p.getCropBox();
            float w = c.getWidth(), h = c.getHeight();
            int rot = p.getRotation();
            // The same transform PDFBox applies when rendering: scale, page rotation, then PDF y up to y down.
            t = AffineTransform.getTranslateInstance(startX, startY);
            if (rot % 180 == 0) t.scale(sizeX / w, sizeY / h);
            else t.scale(sizeX / h, sizeY / w);
            t.translate(rot == 90 ? h : rot == 180 ? w : 0, rot == 180 ? h : rot == 270 ? w : 0);
            t.rotate(Math.toRadians(rot));
            t.translate(-c.getLowerLeftX(), h + c.getLowerLeftY());
            t.scale(1, -1);
        }
        Point2D a = t.transform(new Point2D.Float(coords.left, coords.top), null);
        Point2D b = t.transform(new Point2D.Float(coords.right, coords.bottom), null);
        return new RectF((float) a.getX(), (float) a.getY(), (float) b.getX(), (float) b.getY());
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (doc) {
            try {
                doc.doc.close();
                if (doc.fd != null) doc.fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
