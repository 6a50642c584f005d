// Stand-in for the shortened PDF number class the app calls; wraps OpenPDF's PdfNumber.
package com.a.a.e;

import com.lowagie.text.pdf.PdfNumber;

public class ad {
    private final PdfNumber number;

    ad(PdfNumber number) {
        this.number = number;
    }

    /** The number's int value. */
    public int a() {
        return number.intValue();
    }
}
