// Stand-in for the shortened page text parser the app calls; hands the work on to OpenPDF's PdfTextExtractor.
package com.a.a.e.f;

import com.a.a.e.ag;
import com.a.a.g;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.IOException;

public class q {
    private final PdfTextExtractor extractor;

    public q(ag reader) {
        extractor = new PdfTextExtractor(reader);
    }

    /** Gives the text of the page (1-based) to the strategy and returns it; throws g when it cannot be read. */
    public s a(int page, s strategy) {
        try {
            strategy.add(extractor.getTextFromPage(page));
        } catch (IOException | RuntimeException ex) {
            throw new g(ex);
        }
        return strategy;
    }
}
