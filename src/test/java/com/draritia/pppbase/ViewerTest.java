/*
 * Robolectric tests of the protocol PDF viewer: each test launches the app, adds the "ALS: Sample
 * County" set and taps through the chapter lists to a protocol's PdfFragment. They then check the
 * page views inside its ZoomableLinearLayout, link taps, back navigation and visible-range
 * reports. `waitForPages` must run after every fragment opens, because page rendering finishes
 * later, and `tap` relies on the `pages` field it sets.
 */
package com.draritia.pppbase;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.draritia.paramedicprotocolprovider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestBase {

    /**
     * Set by `waitForPages` and read by `tap` and the tests, so it must be fetched again whenever
     * a new PdfFragment shows, for example after Back.
     */
    private ZoomableLinearLayout pages;

    private PdfFragment openCardiacArrest() {
        launch();
        addSet("ALS: Sample County");
        tapItem(((ChapterFragment) top(R.id.protocolsTab)).getListView(), "Cardiac");
        tapItem(((ChapterFragment) top(R.id.protocolsTab)).getListView(), "Cardiac Arrest");
        PdfFragment pdf = (PdfFragment) top(R.id.protocolsTab);
        waitForPages();
        return pdf;
    }

    private void waitForPages() {
        pages = (ZoomableLinearLayout) top(R.id.protocolsTab).getView().findViewById(R.id.pdfViewZoomView);
        // The wait holds until there are two children, the second has a drawable and it has been
        // laid out, so the opened PDF is expected to have exactly two pages.
        waitFor(() -> pages.getChildCount() == 2 && ((PageView) pages.getChildAt(1)).getDrawable() != null
                && pages.getChildAt(1).getHeight() > 0);
    }

    /** Taps the container where the point of page 0, in PDF points, is shown at scale 1. */
    private void tap(float x, float y) {
        PageView page = (PageView) pages.getChildAt(0);
        // Treats offsetX and offsetY as the page's width and height in points.
        float screenX = x * page.getWidth() / page.offsetX;
        // PDF y grows upward from the bottom, so it is flipped. With offsetY 792 and a height of
        // 1584, y 665 lands at top + (792 - 665) * 2 = top + 254.
        float screenY = page.getTop() + (page.offsetY - y) * page.getHeight() / page.offsetY;
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screenX, screenY, 0));
        // Runs the main-thread work the tap posted, such as the fragment transaction a link
        // starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void protocolShowsOnePagePerPdfPageAtItsAspect() {
        PdfFragment pdf = openCardiacArrest();
        assertEquals(12, pdf.protocol.uid);
        for (int i = 0; i < 2; i++) {
            PageView page = (PageView) pages.getChildAt(i);
            // 792 by 612 points is US Letter, giving a height-to-width ratio near 1.294.
            assertEquals(792f / 612f, (float) page.minHeight / page.minWidth, 0.01f);
            // At scale 1 each page is laid out at exactly its minimum height.
            assertEquals(page.minHeight, page.getHeight());
        }
        // The second page starts where the first ends, with no gap.
        assertEquals(pages.getChildAt(0).getBottom(), pages.getChildAt(1).getTop());
    }

    @Test
    public void missingPdfOpensEmptyAndBackReturns() {
        launch();
        ProtocolSet set = addSet("ALS: Sample County");
        // The assert also proves the file existed before the protocol is opened.
        assertTrue(new File(AppUtils.getStorageFile(set.directoryPath(), set.storageLocation), "chest_pain.pdf").delete());
        tapItem(((ChapterFragment) top(R.id.protocolsTab)).getListView(), "Cardiac");
        tapItem(((ChapterFragment) top(R.id.protocolsTab)).getListView(), "Chest Pain");
        assertTrue(top(R.id.protocolsTab) instanceof PdfFragment);
        controller.get().onBackPressed();
        assertTrue(top(R.id.protocolsTab) instanceof ChapterFragment);
    }

    @Test
    public void tapOnLinkOpensItsTargetAndElsewhereNothing() {
        PdfFragment pdf = openCardiacArrest();
        // This point hits no link, so the same fragment stays on top.
        tap(300, 300);
        assertSame(pdf, top(R.id.protocolsTab));

        // Tapping this link opens protocol 11 at zero-based page 1 and shuts down the old
        // fragment's executor.
        tap(100, 665);
        PdfFragment target = (PdfFragment) top(R.id.protocolsTab);
        assertEquals(11, target.protocol.uid);
        assertEquals(1, target.getArguments().getInt("page"));
        assertTrue(pdf.executor.isShutdown());

        controller.get().onBackPressed();
        // Back restores the fragment with new views, so `pages` is fetched again.
        waitForPages();
        // This link targets chapter group 2 rather than a PDF.
        tap(100, 635);
        ChapterFragment group = (ChapterFragment) top(R.id.protocolsTab);
        assertEquals(2, group.group.uid);
    }

    @Test
    public void matrixChangeReportsTheVisibleRange() {
        openCardiacArrest();
        final int[] range = new int[2];
        pages.setOnMatrixChangedListener((matrix, first, last) -> {
            range[0] = first;
            range[1] = last;
        });
        Matrix scrolled = new Matrix();
        // Scrolls up by the first page's height plus 10 pixels, so only page 1 remains visible and
        // the reported range is 1 to 1.
        scrolled.setTranslate(0, -(pages.getChildAt(0).getHeight() + 10));
        float[] values = new float[9];
        scrolled.getValues(values);
        pages.setMatrix(values, 1);
        pages.notifyVisibleRange();
        assertArrayEquals(new int[] {1, 1}, range);
        // A delta of 0 requires the stored matrix to match the values exactly.
        assertArrayEquals(values, pages.getMatrixValues(), 0);
    }
}
