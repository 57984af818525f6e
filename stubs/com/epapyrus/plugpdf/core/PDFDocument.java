// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An open PDF document. Opening needs a licence (see {@link PlugPDF}) and the right password.
 * All members lock the document, so one instance can be used from several threads.
 */
public class PDFDocument {
    static {
        // PDFBox renders through java.awt; no display is needed.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final PDDocument document;
    private final PDFRenderer renderer;
    private boolean released;

    public PDFDocument(String path, String password) throws PlugPDFException {
        this(open(new File(path), null, password));
    }

    public PDFDocument(byte[] data, int length, String password) throws PlugPDFException {
        this(open(null, length == data.length ? data : Arrays.copyOf(data, length), password));
    }

    private PDFDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    private static PDDocument open(File file, byte[] data, String password) throws PlugPDFException {
        PlugPDF.checkLicense();
        try {
            return file != null ? Loader.loadPDF(file, password) : Loader.loadPDF(data, password);
        } catch (InvalidPasswordException e) {
            throw new PlugPDFException.WrongPassword("Wrong password", e);
        } catch (IOException e) {
            throw new PlugPDFException("Cannot open PDF: " + e.getMessage(), e);
        }
    }

    public synchronized int getPageCount() {
        return document.getNumberOfPages();
    }

    /** Page size in points as shown (rotation applied): x = width, y = height. */
    public synchronized PointF getPageSize(int pageIdx) {
        PDPage page = document.getPage(pageIdx);
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH pixels and copies the patch (patchX, patchY, patchW, patchH)
     * of it into bmp, an ARGB_8888 bitmap of patchW x patchH. The background is white with alpha
     * opacity (0 = transparent, 255 = opaque).
     */
    public synchronized void drawPage(int pageIdx, Bitmap bmp, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, double opacity) {
        PointF size = getPageSize(pageIdx);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(new Color(255, 255, 255, (int) opacity));
            g.clearRect(0, 0, patchW, patchH);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(pageIdx, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        bmp.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    /** Where the text occurs on the page: one rectangle per hit, in page points (origin top-left). */
    public synchronized RectF[] getSearchPage(int pageIdx, String text, boolean matchCase) {
        if (text.isEmpty()) {
            return new RectF[0];
        }
        try {
            PageSearch search = new PageSearch(text, matchCase);
            search.setStartPage(pageIdx + 1);
            search.setEndPage(pageIdx + 1);
            search.writeText(document, new StringWriter());
            return search.hits.toArray(new RectF[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The outline flattened in reading order (with depths), or null if the document has none. */
    public synchronized List<OutlineItem> getOutline() {
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            return null;
        }
        List<OutlineItem> items = new ArrayList<>();
        try {
            addOutlineItems(outline, 0, items);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return items;
    }

    private void addOutlineItems(PDOutlineNode node, int deps, List<OutlineItem> items) throws IOException {
        for (PDOutlineItem child : node.children()) {
            PDPage page = child.findDestinationPage(document);
            items.add(new OutlineItem(child.getTitle(), page == null ? -1 : document.getPages().indexOf(page), deps));
            addOutlineItems(child, deps + 1, items);
        }
    }

    /** The link annotations of a page (web links and links to pages of this document), for the viewer. */
    public synchronized List<AnnotLink> getAnnotLinks(int pageIdx) {
        List<AnnotLink> links = new ArrayList<>();
        try {
            PDPage page = document.getPage(pageIdx);
            PDRectangle crop = page.getCropBox();
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                RectF rect = new RectF(r.getLowerLeftX() - crop.getLowerLeftX(), crop.getUpperRightY() - r.getUpperRightY(),
                        r.getUpperRightX() - crop.getLowerLeftX(), crop.getUpperRightY() - r.getLowerLeftY());
                PDAction action = link.getAction();
                if (action instanceof PDActionURI) {
                    links.add(new AnnotLink(rect, "URI:" + ((PDActionURI) action).getURI(), -1));
                    continue;
                }
                PDDestination destination = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                if (destination instanceof PDNamedDestination) {
                    destination = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
                }
                if (destination instanceof PDPageDestination) {
                    int target = ((PDPageDestination) destination).retrievePageNumber();
                    if (target >= 0) {
                        links.add(new AnnotLink(rect, "GOTO:" + target, target));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return links;
    }

    public synchronized void release() {
        released = true;
        try {
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized boolean wasReleased() {
        return released;
    }

    /** Collects the hit rectangles of one text on the pages it is run on; a hit does not span lines. */
    private static final class PageSearch extends PDFTextStripper {
        private final String text;
        private final boolean matchCase;
        private final StringBuilder line = new StringBuilder();
        private final List<TextPosition> linePositions = new ArrayList<>();
        final List<RectF> hits = new ArrayList<>();

        PageSearch(String text, boolean matchCase) {
            this.text = text;
            this.matchCase = matchCase;
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            // Characters map to glyphs one to one, or proportionally when normalisation changed the length.
            for (int i = 0; i < string.length(); i++) {
                line.append(string.charAt(i));
                linePositions.add(positions.isEmpty() ? null : positions.get(Math.min(positions.size() - 1, i * positions.size() / string.length())));
            }
        }

        @Override
        protected void writeWordSeparator() {
            line.append(' ');
            linePositions.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            findHits();
        }

        @Override
        protected void endPage(PDPage page) {
            findHits();
        }

        private void findHits() {
            String s = line.toString();
            for (int start = 0; start + text.length() <= s.length(); start++) {
                if (!s.regionMatches(!matchCase, start, text, 0, text.length())) {
                    continue;
                }
                RectF rect = null;
                for (int k = start; k < start + text.length(); k++) {
                    TextPosition p = linePositions.get(k);
                    if (p == null) {
                        continue;
                    }
                    RectF glyph = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(), p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                    if (rect == null) {
                        rect = glyph;
                    } else {
                        rect.union(glyph);
                    }
                }
                if (rect != null) {
                    hits.add(rect);
                }
                start += text.length() - 1;
            }
            line.setLength(0);
            linePositions.clear();
        }
    }
}
