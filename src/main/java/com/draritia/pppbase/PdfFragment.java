/*
 * Shows one protocol's PDF as a vertical stack of page views inside a zoomable container, and
 * keeps the bitmaps sharp where the user is looking. onViewCreated opens the file with Pdfium for
 * rendering and with a PdfReader for rotation and crop boxes. setupPages then sizes the memory
 * budget, and renderInitialPages is queued on a single-thread scheduled executor. Each matrix
 * change cancels queued work and schedules, after a short delay, a FocusedRenderTask for each
 * visible page and an UnfocusedRenderTask for off-screen pages not yet at the low dpi. Tasks
 * render on the executor thread, hand drawables to the UI thread and wait for it, sharing per-page
 * PageState, the dpi fields and one spare bitmap. Taps on hyperlink rectangles open another
 * protocol, a chapter or a URL.
 */
package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draritia.paramedicprotocolprovider.R;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Displays a protocol's PDF file and allows the user to zoom into and pan around the PDF.
 */

public class PdfFragment extends Fragment implements ZoomableLinearLayout.OnMatrixChangedListener, ZoomableLinearLayout.OnSingleTapListener, TabScreen {
    /**
     * The Protocol displayed by this PdfFragment instance.
     */
    public Protocol protocol;
    /**
     * The active protocol set from AppUtils, used for the protocol lookup, the file metadata with
     * hyperlinks and the storage path; null when none is active.
     */
    public ProtocolSet protocolSet;
    /**
     * Single-thread scheduled executor, so render tasks run one at a time in submission order. It
     * is created in onViewCreated and shut down in onDestroyView or when setupPages finds too
     * little memory; tasks check isShutdown to stop early.
     */
    ScheduledExecutorService executor;
    /**
     * Passed on to the fragments opened from hyperlinks.
     */
    private String tabTag;

    // Register the SpongyCastle provider ahead of the platform providers.
    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Per-page geometry from the PdfReader and the bitmaps currently held for that page, shared
     * between the executor thread and the UI thread. fullBitmap is the whole page at focus dpi,
     * poorBitmap the whole page at poor dpi, and focusedBitmap the visible-slice layer on screen.
     */
    private class PageState {
        /**
         * Set by a render task before it posts its UI runnable and cleared by that runnable; the
         * task waits while it is true.
         */
        boolean rendering;
        Rectangle mediaBox;
        /**
         * Falls back to mediaBox when the page has none, so toPageRect can always read it.
         */
        Rectangle cropBox;
        /**
         * The page's /Rotate value modulo 360; toPageRect handles 0, 90, 180 and 270.
         */
        int rotation;
        /**
         * Dpi the view currently shows: 0 initially or after clearing, and -1 after a focused
         * render or a failed one. The -1 differs from any poor dpi, so the next matrix change
         * re-queues an unfocused render once the page leaves the screen.
         */
        int renderedDpi;
        int pageIndex;
        Bitmap poorBitmap;
        Bitmap fullBitmap;
        Bitmap focusedBitmap;

        /**
         * rendering and the two boxes keep Java defaults, false and null, until onViewCreated
         * fills the boxes.
         */
        PageState() {
            rotation = 0;
            renderedDpi = 0;
            pageIndex = -1;
            poorBitmap = null;
            fullBitmap = null;
            focusedBitmap = null;
        }
    }

    /**
     * Holds one PageView per page, added in page order, so child index equals page index
     * everywhere in this class.
     */
    private ZoomableLinearLayout _pageContainer;
    private PdfiumCore _pdfiumCore;
    private PdfDocument _pdfDocument;
    /**
     * Indexed like the container's children; null after onDestroyView.
     */
    private PageState[] _pageStates;
    /**
     * _focusDpi is used for on-screen full-page bitmaps and _poorDpi for off-screen ones. Both
     * start at the screen density and setupPages may halve them to fit the heap; a _poorDpi of 0
     * means off-screen pages are cleared instead of rendered.
     */
    private int _focusDpi;
    private int _poorDpi;
    /**
     * Futures from the latest onMatrixChanged. Cleared there and in onDestroyView, and from the
     * render thread through refreshPages.
     */
    List<ScheduledFuture<?>> _pendingRenders;
    /**
     * A newer matrix change within this delay cancels a task before it starts, so tasks from
     * superseded changes that have not begun never run.
     */
    private final int _delayMillis = 100;
    /**
     * One full-page bitmap kept from a page that went off screen, reused by renderBitmap for the
     * next unmagnified render instead of allocating a new one.
     */
    private Bitmap _spareBitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.pdf_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created per view, since onDestroyView shuts it down for good.
        executor = Executors.newSingleThreadScheduledExecutor();
        // Copy-on-write, so iterating it in onMatrixChanged does not fail while another thread
        // clears it.
        _pendingRenders = new CopyOnWriteArrayList<>();

        _pageContainer = view.findViewById(R.id.pdfViewZoomView);
        _pageContainer.setOnMatrixChangedListener(this);
        _pageContainer.setOnSingleTapListener(this);

        Bundle extras = getArguments();

        if (extras == null) {
            AppUtils.logError("PDFViewFragment created without arguments.");
            return;
        }

        // getInt yields 0 when the key is absent.
        Integer protocolUid = extras.getInt("protocol");
        AppUtils.logVerbose("Found extras with protocol " + protocolUid);

        protocolSet = AppUtils.getActiveProtocol();

        // With no active set the Settings screen opens and nothing is loaded, which leaves isReady
        // returning false.
        if (protocolSet == null) {
            ((AppContext)getActivity()).openScreen("Settings");
            return;
        }

        if (protocolSet.data.protocols.get(protocolUid) == null) {
            AppUtils.reportFatalError("Passed protocol UID " + protocolUid + " to new PDFViewFragment but there is no such protocol.");
        }

        this.protocol = protocolSet.data.protocols.get(protocolUid);

        // The PDF path is the set's directory plus the protocol's file name, inside the set's
        // storage location.
        File temp = AppUtils.getStorageFile(protocolSet.directoryPath() + protocol.file, protocolSet.storageLocation);

        PdfReader reader = null;
        try {
            // Load the PDF
            _pdfiumCore = new PdfiumCore(AppUtils.getAppContext());
            // Pdfium renders the pages; the PdfReader is used only to read rotation and page
            // boxes, and is closed after the loop.
            _pdfDocument = _pdfiumCore.newDocument(ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY));
            reader = new PdfReader(temp.getAbsolutePath());

            // Get geometry for each page.
            _pageStates = new PageState[_pdfiumCore.getPageCount(_pdfDocument)];

            for (int i=0; i < _pdfiumCore.getPageCount(_pdfDocument); i++) {
                PageState state = new PageState();
                state.pageIndex = i;

                // The PdfReader calls take i+1, while _pageStates and the _pdfiumCore calls use i.
                PdfNumber rotation = reader.getPageN(i+1).getAsNumber(PdfName.ROTATE);
                if (rotation != null) {
                    // A negative /Rotate stays negative here, for example -90; toPageRect then
                    // logs it and treats it as 0.
                    state.rotation = rotation.intValue() % 360;
                }

                state.mediaBox = reader.getBoxSize(i+1, "media");

                state.cropBox = reader.getBoxSize(i+1, "crop");

                // If no crop box, treat it as the same as media box
                if (state.cropBox == null) {
                    AppUtils.logVerbose("CropBox is null, using MediaBox.");
                    state.cropBox = state.mediaBox;
                }

                _pageStates[i] = state;
            }

            reader.close();
        } catch (Exception e) {
            // On failure setupPages is never reached, so no page views exist and the fragment
            // stays blank.
            AppUtils.logException(e);
            if (reader != null) {
                reader.close();
            }
            return;
        }

        // Must run before any rendering: it adds the page views and sets both dpi values.
        setupPages();

        // A poor dpi of zero leaves nothing to render at, so no initial rendering is queued and no
        // matrix is restored.
        if (_poorDpi == 0) {
            return;
        }

        // Rendering runs on the executor thread so the empty page views appear before the bitmaps
        // are ready.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                renderInitialPages();
            }
        });

        // Restore order: a matrix kept in the arguments by onDestroyView wins. Next comes a
        // one-based page requested by a hyperlink, converted to a zero-based index, then the saved
        // instance state.
        if (extras.containsKey("matrix")) {
            float[] values = extras.getFloatArray("matrix");
            _pageContainer.setMatrix(values, extras.getFloat("scaleFactor"));
        } else if (extras.containsKey("page")) {
            _pageContainer._pendingPage = extras.getInt("page") - 1;
        } else if (savedInstanceState != null) {
            float[] matrix = savedInstanceState.getFloatArray("matrix");
            _pageContainer.setMatrix(matrix, savedInstanceState.getFloat("scaleFactor"));
        }
    }

    /**
     * Follows the first hyperlink on the tapped page whose rectangle holds the tap, and stops
     * after that link even when it is invalid. The tap must be in the same page coordinates that
     * toPageRect returns.
     */
    @Override
    public void onSingleTap(PointF tap, int pageIndex) {
        FileEntry meta = protocolSet.data.files.get(protocol.file);
        if (meta.hyperlinks == null) {
            return;
        }

        // hyperlinks is indexed by page. Each link maps rect to a {x,y},{w,h} string and holds
        // either targetUID, with an optional targetUIDPage, or targetURI.
        for (HashMap<String,Object>link : meta.hyperlinks.get(pageIndex)) {
            RectF rect = toPageRect((String) link.get("rect"), _pageStates[pageIndex]);
            if (rect.contains(tap.x, tap.y)) {
                if (link.get("targetUID") != null) {
                    Integer targetUID = (Integer) link.get("targetUID");
                    // A target UID with no protocol is taken as a group and opens ChapterFragment.
                    // Otherwise another PdfFragment opens, at targetUIDPage when that is given.
                    if (protocolSet.data.protocols.get(targetUID) == null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("group", targetUID);
                        ChapterFragment frag = (ChapterFragment) ChapterFragment.instantiate(getActivity().getApplicationContext(), ChapterFragment.class.getName(), bundle);
                        frag.setTabTag(tabTag);
                        ((AppContext) getActivity()).showFragment(frag, tabTag);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("protocol", targetUID);
                        if (link.get("targetUIDPage") != null) {
                            // targetUIDPage is one-based; the new fragment's onViewCreated
                            // subtracts one.
                            bundle.putInt("page", (Integer) link.get("targetUIDPage"));
                        }
                        PdfFragment frag = (PdfFragment) PdfFragment.instantiate(getActivity().getApplicationContext(), PdfFragment.class.getName(), bundle);
                        frag.setTabTag(tabTag);
                        ((AppContext) getActivity()).showFragment(frag, tabTag);
                    }
                } else if (link.get("targetURI") != null) {
                    AppUtils.openUrl((String) link.get("targetURI"));
                } else {
                    AppUtils.logError("Invalid link: " + link.toString());
                }
                return;
            }
        }
    }

    /**
     * Receives the new matrix and the indices of the first and last visible page views. Example of
     * the inset math: a view whose mapped bounds run from y -200 to 1197 in a 1920-high container
     * gets a visible rect from 0 to 1197, so insetRect[1] is 200 and insetRect[3] is 0.
     */
    @Override
    public void onMatrixChanged(Matrix matrix, int firstVisible, int lastVisible) {
        if (executor.isShutdown()) {
            AppUtils.logVerbose("ExecutorService has been shut down.");
            return;
        }

        // Matrix has changed. Cancel all pending renderings.
        for (ScheduledFuture<?> f : _pendingRenders) {
            // cancel(false) stops only tasks that have not started. A running task finishes, and a
            // focused one then drops its result on the UI thread when its matrix no longer
            // matches.
            f.cancel(false);
        }
        _pendingRenders.clear();

        // refreshPages passes null to cancel pending work without scheduling any.
        if (matrix == null) {
            // Cancelling everything; we're done here.
            return;
        }

        // Copied so the tasks keep the values of this change, independent of the caller's
        // instance.
        matrix = new Matrix(matrix);

        // If pages are not visible, render them at a poor dpi.
        for (int i=0; i < _pageContainer.getChildCount(); i++) {
            if (i >= firstVisible && i <= lastVisible) {
                continue; // See below...
            }

            // Pages already at the poor dpi are skipped; with _poorDpi at 0 the task clears the
            // page instead.
            if (_pageStates[i].renderedDpi != _poorDpi) {
                UnfocusedRenderTask task = new UnfocusedRenderTask(i, _poorDpi);
                _pendingRenders.add(executor.schedule(task, _delayMillis, TimeUnit.MILLISECONDS));
            }
        }

        // If pages are visible, render them at focus dpi.
        for (int i = firstVisible; i <= lastVisible; i++) {
            // Example for pageOffsetRect: with a scale of 2 and a view of minWidth 1080 and
            // minHeight 1397, the corners map to a rect 2160 by 2794 whatever the translation.
            // That rect becomes the bounds of the background layer.
            PageView view = (PageView)_pageContainer.getChildAt(i);

            // pageOffsetRect is the page's size after applying the matrix, as [x1, y1, x2, y2]
            float[] fullPageCorners = {0, 0, view.minWidth, view.minHeight};
            float[] pageOffsetRect = new float[4];

            matrix.mapPoints(pageOffsetRect, fullPageCorners);

            // Make the rect page-local, with its origin at zero
            pageOffsetRect[2] -= pageOffsetRect[0];
            pageOffsetRect[0] = 0;

            pageOffsetRect[3] -= pageOffsetRect[1];
            pageOffsetRect[1] = 0;

            // We want the page to render at the identity (no magnification/translation) matrix with the exception that
            // it's vertical offset must be the same as the view's.

            float[] newRect = {0, view.getTop(), view.getRight(), view.getBottom()};
            float[] dsts = new float[4];

            matrix.mapPoints(dsts, newRect); // dsts are now [0, offsetY, width, offsetY + height]

            // Clip this to the container's display area. Keeping this as a full sized bitmap is really slow.
            newRect[0] = 0;
            newRect[1] = Math.max(0, dsts[1]);
            newRect[2] = _pageContainer.getWidth();
            newRect[3] = Math.min(_pageContainer.getHeight(), dsts[3]);

            // insetRect is how far the visible area is inset from the mapped view bounds.
            float[] insetRect = new float[4];
            // Left and top insets measure how far the clip moved in from the mapped left and top
            // edges, and right and bottom how far it moved in from the mapped right and bottom
            // edges. They go to setLayerInset for the focused layer.
            insetRect[0] = newRect[0] - dsts[0];
            insetRect[1] = newRect[1] - dsts[1];

            insetRect[2] = dsts[2] - newRect[2];
            insetRect[3] = dsts[3] - newRect[3];

            // All focused tasks of this change share the same matrix copy.
            FocusedRenderTask task = new FocusedRenderTask(i, matrix, newRect, pageOffsetRect, insetRect);
            _pendingRenders.add(executor.schedule(task, _delayMillis, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Renders the whole page without a matrix, sized by dpi; used for the full and poor bitmaps.
     */
    private Bitmap renderPage(int index, int dpi) {
        return renderPageWithMatrix(index, dpi, null);
    }

    /**
     * Opens the page in Pdfium before rendering. Errors are logged and rethrown so each caller
     * decides how to handle running out of memory. A null result comes only from renderBitmap,
     * when a matrix puts the page off screen.
     */
    private Bitmap renderPageWithMatrix(int index, int dpi, Matrix matrix) {
        _pdfiumCore.openPage(_pdfDocument, index);

        Bitmap bitmap;
        try {
            bitmap = renderBitmap(index, dpi, matrix);
        } catch (OutOfMemoryError e) {
            AppUtils.logVerbose("Ran out of memory rendering page " + index);
            throw e;
        } catch (Exception ex) {
            AppUtils.logVerbose(ex.toString());
            AppUtils.logVerbose(ex.getMessage());
            AppUtils.logVerbose("Failed to render page " + index + " due to unexpected exception.");
            throw ex;
        }

        return bitmap;
    }

    /**
     * Two modes. Without a matrix it renders the whole page into a bitmap minWidth wide, or minDpi
     * × dpi wide when dpi differs from the display density, reusing _spareBitmap when it can. With
     * a matrix it renders into a bitmap as wide as the container and as tall as the page's visible
     * slice, placing the page through srcMatrix. Example: minWidth 1080 and density 480 give
     * minDpi 2.25, so dpi 240 gives width 540.
     */
    private Bitmap renderBitmap(int index, int dpi, Matrix matrix) {
        float[] dsts; // Where the page stuff lands is different when magnified/scrolled.

        // Use full width of screen as minimum for rendered page.
        PageView view = (PageView)_pageContainer.getChildAt(index);

        // We use view tops instead of page tops for this because in focused rendering we need the
        // page to scroll through the same area that the view uses, even past the end of the page.
        int minWidth = AppUtils.getScreenMinDimension();
        float baseWidth = _pdfiumCore.getPageWidthPoint(_pdfDocument, index);
        float baseHeight = _pdfiumCore.getPageHeightPoint(_pdfDocument, index);
        float aspectRatio = baseHeight / baseWidth;
        // Example: a 612 by 792 point page with minWidth 1080 gives minHeight (int)(1.294 × 1080)
        // = 1397.
        int minHeight = (int)(aspectRatio * minWidth);
        float minDpi = minWidth / (float)DataManager.getInstance().screenDensity;

        // srcMatrix maps the page to a smaller version of the bitmap with identity magnification/translation
        Matrix srcMatrix = new Matrix();
        // Maps page points to view pixels at scale 1, for example by 1080/612 horizontally for the
        // page above.
        srcMatrix.postScale(minWidth/baseWidth, minHeight/baseHeight);

        Bitmap focusedBitmap = null;

        if (matrix != null) {
            // Moves the page to its view's top in container content coordinates before the
            // container matrix maps it to the screen.
            srcMatrix.postTranslate(0, view.getTop());

            srcMatrix.postConcat(matrix);

            float[] newRect = {0, view.getTop(), 0, view.getBottom()};
            dsts = new float[4];
            matrix.mapPoints(dsts, newRect); // dsts are now [0, offsetY, width, offsetY + height]

            // Render only the portion of the page that we need.
            int top = Math.max(0, (int)dsts[1]);
            // top and bottom are the page view's on-screen rows clipped to the container; the
            // focused bitmap covers only those rows.
            int bottom = Math.min(_pageContainer.getHeight(), (int)dsts[3]);

            if (top >= bottom) {
                // This page is entirely offscreen.
                AppUtils.logVerbose("Page " + index + " is already off-screen. Cancelling rendering: " + top + ", " + bottom);
                return null;
            }

            focusedBitmap = Bitmap.createBitmap(_pageContainer.getWidth(), bottom-top, Bitmap.Config.ARGB_8888);
            AppUtils.logVerbose("Page " + index + " created a focused bitmap of size " + focusedBitmap.getWidth() + ", " + focusedBitmap.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB)");

            // Shifts so the first visible row lands on bitmap row 0.
            srcMatrix.postTranslate(0, -top);
            // Areas of the bitmap the page does not cover show white.
            focusedBitmap.eraseColor(Color.WHITE);
        }

        int width = minWidth;
        int height = minHeight;

        if (dpi != getResources().getDisplayMetrics().densityDpi) {
            // Render at high resolution
            width = (int)(minDpi * dpi);
            height = (int)(width * aspectRatio);
        }

        Bitmap bitmap;
        boolean isFocusedBitmap = true;

        // A focused render never touches the spare; only full-page renders reuse it.
        if (focusedBitmap != null) {
            bitmap = focusedBitmap;
        } else {
            isFocusedBitmap = false;
            bitmap = _spareBitmap;
            if (bitmap != null) {
                bitmap.eraseColor(Color.WHITE);

                // The spare is taken only when it matches or can be reconfigured; otherwise it
                // stays in _spareBitmap and a new bitmap is allocated.
                if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                    _spareBitmap = null;
                    AppUtils.logVerbose("Page " + index + ": Using DPI " + dpi + ", utilizing spare bitmap.");
                } else {
                    try {
                        // reconfigure throws IllegalArgumentException when the new size needs more
                        // bytes than the bitmap was allocated with.
                        bitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
                        _spareBitmap = null;
                        AppUtils.logVerbose("Page " + index + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
                    } catch (IllegalArgumentException ex) {
                        bitmap = null;
                        AppUtils.logVerbose("Unable to reconfigure spare.");
                    }
                }
            }

            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                AppUtils.logVerbose("Page " + index + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
            }
        }

        dsts = new float[] {0, 0, width, height}; // We want full-screen width
        float[] srcs = {0, 0, baseWidth, baseHeight}; // base size of rendered bitmap (before maximizing)

        // Without a matrix, dsts stays the full bitmap, so the page fills it. With one, dsts is
        // the page's mapped rectangle, which may start above or left of the bitmap and run past
        // it.
        if (matrix != null) {
            srcMatrix.mapPoints(dsts, srcs);
        }

        int left = (int)(dsts[0]);
        int top = (int)(dsts[1]);

        // Render the page into the bitmap at the mapped position and size.
        int width2 = (int)(dsts[2] - dsts[0]);
        int height2 = (int)(dsts[3] - dsts[1]);

        _pdfiumCore.renderPageBitmap(_pdfDocument, bitmap, index, left, top, width2, height2, true);

        if (AppUtils.isDebugModeActive()) {
            // Highlight hyperlink areas
            drawHighlights(bitmap, index, srcMatrix);
        }

        if (DataManager.getInstance().showDebugGrid) {
            drawDebugGrid(bitmap, index, isFocusedBitmap);
        }

        return bitmap;
    }

    /**
     * Draws five vertical and five horizontal lines at quarters of the bitmap. Red and blue swap
     * with page parity, and green 192 marks a focused bitmap against green 0 for a full-page one;
     * for example, unfocused page 0 is red 255 with blue 0, and page 1 is red 0 with blue 255.
     */
    private void drawDebugGrid(Bitmap bitmap, int index, boolean isFocusedBitmap) {
        int color;

        if (isFocusedBitmap) {
            color = Color.argb(255, (index + 1) * 255 % 510 + index * 192 % 384, 192, index * 255 % 510 + (index + 1) * 192 % 384);
        } else {
            color = Color.argb(255, (index + 1) * 255 % 510, 0, (index) * 255 % 510);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(5);

        canvas.drawLine(0, 0, 0, height, paint);
        canvas.drawLine(width / 4, 0, width / 4, height, paint);
        canvas.drawLine(width / 2, 0, width / 2, height, paint);
        canvas.drawLine(width * 3 / 4, 0, width * 3 / 4, height, paint);
        canvas.drawLine(width, 0, width, height, paint);

        canvas.drawLine(0, 0, width, 0, paint);
        canvas.drawLine(0, height / 4, width, height / 4, paint);
        canvas.drawLine(0, height / 2, width, height / 2, paint);
        canvas.drawLine(0, height * 3 / 4, width, height * 3 / 4, paint);
        canvas.drawLine(0, height, width, height, paint);
    }

    /**
     * Coordinates stay in points from the crop box's lower left, and right and bottom are
     * inclusive, one less than x plus width. Example at rotation 0 with the crop box at the
     * origin: {100,200},{50,20} gives left 100, top 200, right 149 and bottom 219.
     */
    private RectF toPageRect(String rect, PageState state) {
        // Convert a "{x,y},{w,h}" rect string into a RectF in page-local coordinates, accounting for page rotation.
        StringTokenizer st = new StringTokenizer(rect, "{},");

        Rectangle box = state.cropBox;

        // Braces and commas are delimiters, so the four numbers come out in order; a string with
        // fewer than four throws NoSuchElementException.
        final float rectX1 = Float.parseFloat(st.nextToken());
        final float rectY1 = Float.parseFloat(st.nextToken());
        final float rectWidth = Float.parseFloat(st.nextToken());
        final float rectHeight = Float.parseFloat(st.nextToken());

        float leftAdjust = box.getLeft();
        // The crop box bottom is the y origin, since PDF y grows upward from it.
        float topAdjust = box.getBottom();

        float x,y;
        float width;
        float height;

        switch (state.rotation) {
            case 90:
                // At 90 degrees the link's y from the crop box bottom becomes x, and its distance
                // from the crop box right becomes y, with width and height swapped.
                x = rectY1 - topAdjust;
                y = box.getRight() - rectX1;
                width = rectHeight;
                height = -rectWidth;
                break;
            case 270:
                x = box.getTop() - rectY1;
                y = rectX1 - leftAdjust;
                width = -rectHeight;
                height = rectWidth;
                break;
            case 180:
                // Draw rect at top right going down-west
                x = box.getRight() - rectX1;
                y = box.getTop() - rectY1;
                width = -rectWidth;
                height = -rectHeight;
                break;
            case 0:
                x = rectX1 - leftAdjust;
                y = rectY1 - topAdjust;
                width = rectWidth;
                height = rectHeight;
                break;
            default:
                AppUtils.logError("Invalid rotation for page " + state.pageIndex + ": " + state.rotation);
                x = rectX1 - leftAdjust;
                y = rectY1 - topAdjust;
                width = rectWidth;
                height = rectHeight;
                break;
        }

        // The 90, 180 and 270 cases can produce negative sizes. Moving the origin by the size
        // keeps the same area with positive width and height. Example for 180 with box.getRight() at 612:
        // x 602 and width -100 become x 502 and width 100.
        if (width < 0) {
            x += width;
            width = -width;
        }

        if (height < 0) {
            y += height;
            height = -height;
        }

        return new RectF(x, y, x + width - 1, y + height - 1);
    }

    /**
     * Fills each link rectangle of the page with translucent yellow. Each rectangle is mapped from
     * page points through the same matrix renderBitmap used to place the page. Nothing is drawn
     * when the file has no hyperlinks.
     */
    private void drawHighlights(Bitmap bitmap, int index, Matrix matrix) {
        FileEntry meta = protocolSet.data.files.get(protocol.file);
        if (meta.hyperlinks == null) {
            return;
        }

        float pageheight = _pdfiumCore.getPageHeightPoint(_pdfDocument, index);

        for (HashMap<String,Object> link : meta.hyperlinks.get(index)) {
            RectF pageRect = toPageRect((String) link.get("rect"), _pageStates[index]);

            float left = pageRect.left;
            float top = pageRect.top;
            float width = pageRect.width();
            float height = pageRect.height();

            // PDF coordinates use the bottom-left of the page as origin.
            float[] bitmapSrc = {left, pageheight - top, left + width - 1, pageheight - (top + height - 1)};
            float[] bitmapDst = new float[4];
            matrix.mapPoints(bitmapDst, bitmapSrc);

            pageRect = new RectF(bitmapDst[0], bitmapDst[1], bitmapDst[2], bitmapDst[3]);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.argb(64, 255, 255, 0));
            canvas.drawRect(pageRect, paint);
        }
    }

    /**
     * Saves the container's matrix and scale for the last restore branch in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        AppUtils.logCallerLocation();
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putFloatArray("matrix", _pageContainer.getMatrixValues());
        savedInstanceState.putFloat("scaleFactor", _pageContainer.getScaleFactor());
    }

    /**
     * Order matters: the matrix is saved before the views go, the executor is stopped and awaited
     * before the Pdfium document closes, and bitmaps are dropped last.
     */
    @Override
    public void onDestroyView() {
        // Return control of the matrix to the arguments bundle
        Bundle outState = getArguments();
        outState.putFloatArray("matrix", _pageContainer.getMatrixValues());
        outState.putFloat("scaleFactor", _pageContainer.getScaleFactor());

        // shutdownNow interrupts a running task. A task blocked waiting for its UI runnable then
        // leaves through its InterruptedException handler.
        executor.shutdownNow();
        for (ScheduledFuture<?> f : _pendingRenders) {
            f.cancel(false);
        }
        _pendingRenders.clear();

        try {
            // Waits up to five seconds for a running render to finish.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                AppUtils.logVerbose("Failed to shut down executor service.");
            }
        } catch(InterruptedException ie) {
            executor.shutdownNow();
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }

        closeDocument();

        AppUtils.logVerbose("Removing all views.");
        _pageContainer.removeAllViews();

        _pageStates = null;

        _spareBitmap = null;
        Runtime.getRuntime().gc();

        super.onDestroyView();
    }

    /**
     * Adds one PageView per page, sized to the screen's short side and the page's aspect ratio,
     * then fits the dpi values to the heap. The budget keeps three screen-sized bitmaps and two of
     * the largest page bitmaps for focused work, halving both dpi values until that fits. What is
     * left then limits the sum of all low-res pages, halving only _poorDpi until it fits.
     */
    private void setupPages() {
        final int pageCount = _pdfiumCore.getPageCount(_pdfDocument);

        AppUtils.logVerbose("MemoryClass is " + AppUtils.getActivityManager().getMemoryClass());
        AppUtils.logVerbose("LargeMemoryClass is " + AppUtils.getActivityManager().getLargeMemoryClass());

        Runtime.getRuntime().gc();
        // Heap still obtainable: the maximum heap minus what is in use, where in use is total
        // minus free.
        final long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        AppUtils.logVerbose("Available memory is " + availableMemory);

        _focusDpi = DataManager.getInstance().screenDensity;
        _poorDpi = _focusDpi;

        long totalAllocation = 0;
        int largestAlloc = 0;
        int width = AppUtils.getScreenMinDimension();
        int height = 0;

        for (int index = 0; index < pageCount; index++) {
            _pdfiumCore.openPage(_pdfDocument, index);
            height = (int) (width * ((float) _pdfiumCore.getPageHeightPoint(_pdfDocument, index) / (float) _pdfiumCore.getPageWidthPoint(_pdfDocument, index)));
            // Bytes for one ARGB_8888 page bitmap at screen density, for example 1080 × 1397 × 4 =
            // 6,035,040.
            final int pageAlloc = width * height * 4;
            largestAlloc = Math.max(largestAlloc, pageAlloc);
            totalAllocation += pageAlloc;

            PageView pageView = new PageView(AppUtils.getAppContext());
            pageView.setMinimumWidth(width);
            pageView.setMinimumHeight(height);
            pageView.minWidth = width;
            pageView.minHeight = height;
            // offsetY and offsetX hold the page's height and width in points.
            pageView.offsetY = _pdfiumCore.getPageHeightPoint(_pdfDocument, index);
            pageView.offsetX = _pdfiumCore.getPageWidthPoint(_pdfDocument, index);
            pageView.tintColor = index;
            _pageContainer.addView(pageView);
        }

        // Reserve room for three screen-sized 32-bit bitmaps plus two of the largest page bitmaps.
        final int screenAlloc = AppUtils.getScreenMinDimension() * AppUtils.getScreenMaxDimension() * 4;
        final long availableForPages = availableMemory - screenAlloc;
        // Example: with a 1080 by 1920 screen and the page above, reserve is 3 × 8,294,400 + 2 ×
        // 6,035,040 = 36,953,280 bytes.
        long reserve = screenAlloc * 3 + largestAlloc * 2;

        // Fatal when the heap left after one screen cannot hold the three of the reserve, so less
        // than four screens in all. Example: 1080×1920×4 is 8,294,400 bytes per screen.
        if (screenAlloc * 3 > availableForPages) {
            // Low memory fatal
            AppUtils.logError(AppUtils.getFormattedString(R.string.memoryLimitedFatal, protocolSet.displayName, protocol.uid, availableForPages / 1024 / 1024, AppUtils.getActivityManager().getMemoryClass(), AppUtils.getActivityManager().getLargeMemoryClass()));
            executor.shutdown();
            return;
        }

        // Halving dpi quarters the pixels, so largestAlloc is quartered each pass; the check above
        // keeps the three screens within reach, so the loop ends. Example: with availableForPages
        // at 30,000,000, one pass gives 24,883,200 + 2 × 1,508,760 = 27,900,720, which fits, so a
        // focus dpi of 480 becomes 240.
        while (reserve > availableForPages) {
            _focusDpi /= 2;
            _poorDpi /= 2;
            largestAlloc /= 4;
            reserve = screenAlloc * 3 + largestAlloc * 2;
        }

        // The user is told only when the focus dpi was lowered.
        if (_focusDpi != DataManager.getInstance().screenDensity) {
            // Low memory message.
            AppUtils.showMessage(R.string.memoryLimitedSubject, AppUtils.getFormattedString(R.string.memoryLimited, protocolSet.displayName, protocol.uid, availableForPages / 1024 / 1024, AppUtils.getActivityManager().getMemoryClass(), AppUtils.getActivityManager().getLargeMemoryClass()), protocolSet.protocolId, true, false, true, false);
        }

        // Never negative, since the loop above left reserve at or below availableForPages.
        final long poorReserve = availableForPages - reserve;

        // Same quartering, applied only to the poor dpi; it ends once totalAllocation reaches zero
        // at the latest. Continuing the example, poorReserve is 2,099,280. Twenty such pages total
        // 120,700,800 bytes and need three passes to reach 1,885,950, so _poorDpi drops from 240
        // to 30.
        while (totalAllocation > poorReserve) {
            _poorDpi /= 2;
            totalAllocation /= 4;
        }
    }

    /**
     * Runs on the executor thread. Renders pages 0 to 2 at the focus dpi and the rest at the poor
     * dpi, posting each bitmap to its view on the UI thread and keeping it in the page state. It
     * returns as soon as the executor is shut down.
     */
    private void renderInitialPages() {
        int dpi;

        AppUtils.logVerbose("Rendering initial pages.");

        // Taken once, for the message shown if rendering runs out of memory.
        final long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        PageState state;
        int pageCount = _pdfiumCore.getPageCount(_pdfDocument);
        for (int index = 0; index < pageCount; index++) {
            if (executor.isShutdown()) {
                return;
            }

            state = _pageStates[index];

            // Render the first pages at the focus dpi.
            dpi = _focusDpi;

            // Just show low-res for the rest of the pages.
            if (index > 2) {
                dpi = _poorDpi;
            }

            final PageView view = (PageView) _pageContainer.getChildAt(index);

            try {
                final Bitmap bitmap = renderPage(index, dpi);
                AppUtils.logVerbose("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");

                AppUtils.getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            // Fragment might have been cancelled and view removed in between.
                            return;
                        }

                        view.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    }
                });
                // Set on the executor thread right after posting, before the UI has shown the
                // bitmap.
                state.renderedDpi = dpi;

                // When both dpi values are equal the bitmap is stored as poorBitmap, because that
                // branch is checked first.
                if (dpi == _poorDpi) {
                    state.poorBitmap = bitmap;
                } else if (dpi == _focusDpi) {
                    state.fullBitmap = bitmap;
                } else {
                    AppUtils.logError("Unexpected DPI in renderInitialPages: " + dpi);
                }
            } catch (OutOfMemoryError e) {
                // This page is blanked and zeroing _poorDpi turns off off-screen rendering.
                // refreshPages then queues clearing tasks for the other pages, which run on this
                // executor after this method returns.
                AppUtils.getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            // Fragment might have been cancelled and view removed in between.
                            return;
                        }

                        view.setImageResource(android.R.color.transparent);
                    }
                });
                // Mark the page as not rendered.
                state.renderedDpi = -1;

                if (state.poorBitmap != null) {
                    state.poorBitmap.recycle();
                    state.poorBitmap = null;
                }

                // Stop off-screen rendering and clear the other pages.
                _poorDpi = 0;
                refreshPages(false);

                AppUtils.showMessage(R.string.memoryLimitedSubject, AppUtils.getFormattedString(R.string.memoryLimited, protocolSet.displayName, protocol.uid, availableMemory / 1024 / 1024, AppUtils.getActivityManager().getMemoryClass(), AppUtils.getActivityManager().getLargeMemoryClass()), protocolSet.protocolId, true, false, true, false);
                return;
            }
        }

        AppUtils.logVerbose("Done rendering initial pages.");
    }

    /**
     * Cancels queued renders and submits, with no delay, a dpi 0 task that clears each page whose
     * renderedDpi is not _poorDpi; every caller sets _poorDpi to 0 first. These tasks are not
     * added to _pendingRenders, so later matrix changes leave them queued. FocusedRenderTask
     * passes true, renderInitialPages false.
     */
    private void refreshPages(boolean forceRedrawIfCurrentDpi) {
        if (executor.isShutdown()) {
            AppUtils.logVerbose("ExecutorService has been shut down.");
            return;
        }

        // Cancel pending renderings
        onMatrixChanged(null, 0, 0);

        for (int i=0; i < _pageContainer.getChildCount(); i++) {
            if (_pageStates[i].renderedDpi != _poorDpi) {
                UnfocusedRenderTask task = new UnfocusedRenderTask(i, 0);
                executor.submit(task);
            }
        }

        if (forceRedrawIfCurrentDpi) {
            _pageContainer.notifyVisibleRange();
        }
    }

    /**
     * The document is null when opening the file failed.
     */
    private void closeDocument() {
        if (_pdfDocument != null) {
            _pdfiumCore.closeDocument(_pdfDocument);
        }
    }

    // Renders a visible page, with a sharper layer over its visible area
    private class FocusedRenderTask implements Runnable {
        /**
         * The matrix copy from onMatrixChanged, used for rendering and compared with the
         * container's matrix before the result is shown.
         */
        Matrix matrix;
        int pageIndex;
        float[] visibleRect;
        /**
         * Background-layer bounds and focused-layer insets, as computed in onMatrixChanged.
         */
        float[] pageOffsetRect;
        float[] insetRect;

        FocusedRenderTask(int pageIndex, Matrix matrix, float[] visibleRect, float[] pageOffsetRect, float[] insetRect) {
            this.matrix = matrix;
            this.pageIndex = pageIndex;
            this.visibleRect = visibleRect;
            this.pageOffsetRect = pageOffsetRect;
            this.insetRect = insetRect;
        }

        /**
         * The background layer comes first: the cached full-page bitmap, taken from poorBitmap
         * when both dpi values are equal, or rendered now and cached. Then comes the focused layer
         * for the visible slice. Both go into a LayerDrawable that the UI thread installs.
         */
        @Override
        public void run() {
            AppUtils.logVerbose("Page " + pageIndex + " running...");

            PageState state = _pageStates[pageIndex];
            final PageView view = (PageView)_pageContainer.getChildAt(pageIndex);

            final BitmapDrawable drawables[] = new BitmapDrawable[2];

            int backDpi = DataManager.getInstance().screenDensity;

            Bitmap bitmap;

            if (_focusDpi == _poorDpi && state.poorBitmap != null) {
                bitmap = state.poorBitmap;
            } else if (state.fullBitmap != null) {
                bitmap = state.fullBitmap;
            } else {
                try {
                    bitmap = renderPage(pageIndex, _focusDpi);
                } catch (OutOfMemoryError e) {
                    AppUtils.logVerbose("Ran out of memory during rendering. Ceasing off-screen rendering.");
                    bitmap = null;

                    // Only the first out-of-memory error zeroes _poorDpi and clears the other
                    // pages; later ones just return.
                    if (_poorDpi != 0) {
                        _poorDpi = 0;
                        refreshPages(true);
                    }
                }

                if (bitmap == null) {
                    return;
                }

                if (_focusDpi == _poorDpi) {
                    state.poorBitmap = bitmap;
                } else {
                    state.fullBitmap = bitmap;
                }
            }

            drawables[0] = new BitmapDrawable(getResources(), bitmap);

            try {
                // With a matrix, renderBitmap takes the size from the mapped page corners, so
                // backDpi does not change the size of the focused layer.
                bitmap = renderPageWithMatrix(pageIndex, backDpi, matrix);
            } catch (OutOfMemoryError e) {
                AppUtils.logVerbose("Ran out of memory during rendering. Ceasing off-screen rendering.");
                bitmap = null;

                if (_poorDpi != 0) {
                    _poorDpi = 0;
                    refreshPages(true);
                }
            }

            if (bitmap == null) {
                return;
            }

            drawables[1] = new BitmapDrawable(getResources(), bitmap);

            // Checked after the slow renders, so nothing is posted once onDestroyView has begun
            // shutting down.
            if (executor.isShutdown()) {
                AppUtils.logVerbose("ExecutorService has been shut down.");
                return;
            }

            final LayerDrawable layers = new LayerDrawable(drawables);
            final Runnable unlockRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread. Layer 0 is stretched to the page's magnified size,
                    // and layer 1, sized to the visible slice, sits inside those bounds at the
                    // given insets.
                    drawables[0].setBounds((int)pageOffsetRect[0], (int)pageOffsetRect[1], (int)pageOffsetRect[2], (int)pageOffsetRect[3]);

                    // Inset the focused layer to the visible area.
                    layers.setLayerInset(1, (int)insetRect[0], (int)insetRect[1], (int)insetRect[2], (int)insetRect[3]);

                    float[] matrixValues = new float[9];

                    matrix.getValues(matrixValues);

                    // A newer matrix makes this result stale, so its focused bitmap is recycled
                    // instead of shown.
                    if (Arrays.equals(matrixValues, _pageContainer.getMatrixValues())) {
                        AppUtils.logVerbose("Setting drawable for page " + pageIndex + ".");
                        view.setImageDrawable(layers);

                        _pageContainer.invalidate();

                        // It is now safe to recycle this page.
                        if (state.focusedBitmap != null) {
                            AppUtils.logVerbose("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", state.focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                            state.focusedBitmap.recycle();
                            state.focusedBitmap = null;
                        }

                        // The next focused or unfocused update of this page recycles this bitmap
                        // in turn.
                        state.focusedBitmap = drawables[1].getBitmap();
                    } else {
                        AppUtils.logVerbose("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
                        drawables[1].getBitmap().recycle();
                    }

                    // Inside the runnable, this is the runnable itself: the same monitor the
                    // worker waits on below.
                    synchronized(this) {
                        state.rendering = false;
                        this.notify();
                    }
                }
            };

            try {
                // The worker holds the monitor while posting and wait releases it, so the UI
                // runnable's notify cannot be lost; looping on the flag covers spurious wakeups.
                // The worker stays blocked until the UI has taken or dropped the bitmaps, so the
                // executor starts no other task before then.
                synchronized(unlockRunnable) {
                    state.rendering = true;
                    AppUtils.getBaseActivity().runOnUiThread(unlockRunnable);
                    while (state.rendering) {
                        unlockRunnable.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Thread cancelled
            }

            // -1 matches no poor dpi, so once this page leaves the screen the next matrix change
            // queues an unfocused task for it.
            state.renderedDpi = -1;
        }
    }

    /**
     * Shows a page outside the visible range at the poor dpi, or clears it when dpi is 0. It frees
     * that page's focused and full bitmaps, and also its low-res bitmap when clearing.
     */
    private class UnfocusedRenderTask implements Runnable {
        int dpi;
        int pageIndex;

        UnfocusedRenderTask(int pageIndex, int dpi) {
            this.dpi = dpi;
            this.pageIndex = pageIndex;
        }

        @Override
        public void run() {
            final PageView view = (PageView)_pageContainer.getChildAt(pageIndex);
            final PageState state = _pageStates[pageIndex];

            AppUtils.logVerbose("Running unfocused page " + pageIndex + ", renderedDpi = " + state.renderedDpi);

            // renderedDpi is written only on the executor thread, where tasks run one at a time,
            // so this check sees the last finished task.
            if (state.renderedDpi == dpi) {
                // No need to re-render this page.
                return;
            }

            final Drawable pageDrawable;

            if (dpi == 0) {
                pageDrawable = new ColorDrawable(Color.TRANSPARENT);
            } else {
                Bitmap renderBitmap;

                if (dpi == _poorDpi && state.poorBitmap != null) {
                    AppUtils.logVerbose("Page " + pageIndex + ": Using renderBitmapPoor");
                    renderBitmap = state.poorBitmap;
                } else {
                    // This may throw OutOfMemoryError
                    renderBitmap = renderPage(pageIndex, dpi);

                    if (renderBitmap == null) {
                        // This shouldn't happen at all.
                        AppUtils.logError("Received null bitmap from rendering unfocused. Please report this.");
                        return;
                    }

                    // A bitmap rendered at any other dpi is shown but not cached.
                    if (dpi == _poorDpi) {
                        state.poorBitmap = renderBitmap;
                    } else {
                        AppUtils.logVerbose("Unexpected request for " + dpi + " DPI when _poorDpi is " + _poorDpi);
                    }
                }
                pageDrawable = new BitmapDrawable(getResources(), renderBitmap);
            }

            if (executor.isShutdown()) {
                AppUtils.logVerbose("ExecutorService has been shut down.");
                return;
            }

            final Runnable unlockRunnable = new Runnable() {
                @Override
                public void run() {
                    AppUtils.logVerbose("Setting poorDpi " + _poorDpi + " drawable for page " + pageIndex);

                    // Replace the old view.
                    PageView newView = new PageView(view);
                    newView.setImageDrawable(pageDrawable);

                    _pageContainer.replaceView(newView, pageIndex);

                    // It is now safe to recycle the focused bitmap
                    if (state.focusedBitmap != null) {
                        AppUtils.logVerbose("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", state.focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                        state.focusedBitmap.recycle();
                        state.focusedBitmap = null;
                    }

                    if (state.fullBitmap != null) {
                        // Keep the full-page bitmap as the spare for reuse; only one spare is kept.
                        if (_spareBitmap != null) {
                            _spareBitmap.recycle();
                        }

                        AppUtils.logVerbose("Recycling page " + pageIndex + " full bitmap to spare");
                        _spareBitmap = state.fullBitmap;
                        state.fullBitmap = null;
                    }

                    if (pageDrawable instanceof ColorDrawable) {
                        // The page is cleared, so its low-res bitmap is no longer needed.
                        if (state.poorBitmap != null) {
                            state.poorBitmap.recycle();
                            state.poorBitmap = null;
                        }

                        Runtime.getRuntime().gc();
                    }

                    // Same handshake as in FocusedRenderTask: this is the runnable, the monitor
                    // the worker waits on.
                    synchronized(this) {
                        state.rendering = false;
                        this.notify();
                    }
                }
            };

            try {
                synchronized (unlockRunnable) {
                    state.rendering = true;

                    AppUtils.getBaseActivity().runOnUiThread(unlockRunnable);
                    while (state.rendering) {
                        unlockRunnable.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Task cancelled
            }

            // Recorded even when the wait was interrupted, so the skip check above treats this dpi
            // as done.
            state.renderedDpi = dpi;
        }
    }

    @Override
    public void setTabTag(String tag) {
        tabTag = tag;
    }

    /**
     * True only when onViewCreated set both protocolSet and protocol; otherwise shows a toast and
     * returns false.
     */
    @Override
    public boolean isReady() {
        if (protocolSet != null && protocol != null) {
            return true;
        } else {
            android.widget.Toast.makeText(AppUtils.getAppContext(), "No protocol selected.", android.widget.Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void dismiss() {

    }
}
