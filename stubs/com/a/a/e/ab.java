// Stand-in for the shortened PDF name class the app calls; wraps OpenPDF's PdfName.
package com.a.a.e;

import com.lowagie.text.pdf.PdfName;

public class ab {
    /** The page rotation key, /Rotate. */
    public static final ab kk = new ab(PdfName.ROTATE);

    final PdfName name;

    private ab(PdfName name) {
        this.name = name;
    }
}
