// Stand-in for the pdfium renderer (no JVM build); draws no page content, only reads page count and sizes with OpenPDF.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Reads the whole document from the descriptor, which stays open: closing the stream would close it. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        byte[] bytes = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        return new PdfDocument(new PdfReader(bytes));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.reader.getNumberOfPages();
    }

    /** Opens a page (zero-based): only checks the index, and returns it. */
    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount(doc)) {
            throw new IndexOutOfBoundsException("Page index " + pageIndex + " of " + getPageCount(doc) + " pages");
        }
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        Rectangle box = box(doc, pageIndex);
        return (int) (rotated(doc, pageIndex) ? box.getHeight() : box.getWidth());
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        Rectangle box = box(doc, pageIndex);
        return (int) (rotated(doc, pageIndex) ? box.getWidth() : box.getHeight());
    }

    /** Draws no page content: fills the page area white and outlines it in dark grey. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int left, int top, int width, int height,
                                 boolean annotations) {
        openPage(doc, pageIndex);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + width, top + height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(left + 0.5f, top + 0.5f, left + width - 0.5f, top + height - 0.5f, paint);
    }

    public void closeDocument(PdfDocument doc) {
        doc.reader.close();
    }

    /** The crop box, else the media box, else US Letter as pdfium uses. */
    private static Rectangle box(PdfDocument doc, int pageIndex) {
        Rectangle box = doc.reader.getBoxSize(pageIndex + 1, "crop");
        if (box == null) {
            box = doc.reader.getBoxSize(pageIndex + 1, "media");
        }
        return box == null ? PageSize.LETTER : box;
    }

    private static boolean rotated(PdfDocument doc, int pageIndex) {
        int rotation = doc.reader.getPageRotation(pageIndex + 1);
        return rotation == 90 || rotation == 270;
    }
}
