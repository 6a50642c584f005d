// Stand-in for the pdfium renderer's document; draws no page content, only keeps an OpenPDF PdfReader.
package com.shockwave.pdfium;

import com.lowagie.text.pdf.PdfReader;

public class PdfDocument {
    final PdfReader reader;

    PdfDocument(PdfReader reader) {
        this.reader = reader;
    }
}
