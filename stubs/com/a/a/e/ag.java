// Stand-in for the shortened PDF reader name the app calls; hands the work on to OpenPDF's PdfReader.
package com.a.a.e;

import com.a.a.i;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import java.io.IOException;

public class ag extends PdfReader {

    public ag(String path) throws IOException {
        super(path);
    }

    /** Number of pages. */
    public int c() {
        return getNumberOfPages();
    }

    /** Dictionary of the page (1-based). */
    public Page c(int page) {
        return new Page(getPageN(page));
    }

    /** The page's box ("media", "crop", ...), or null when the page has none. */
    public i a(int page, String boxName) {
        Rectangle box = getBoxSize(page, boxName);
        return box == null ? null : new i(box);
    }

    /** Closes the reader. */
    public void q() {
        close();
    }

    /** A page dictionary. */
    public static class Page {
        private final PdfDictionary dictionary;

        Page(PdfDictionary dictionary) {
            this.dictionary = dictionary;
        }

        /** The number stored under the key, or null when there is none. */
        public ad g(ab name) {
            PdfNumber number = dictionary.getAsNumber(name.name);
            return number == null ? null : new ad(number);
        }
    }
}
