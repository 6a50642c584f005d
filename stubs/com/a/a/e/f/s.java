// Stand-in for the shortened text collecting strategy the app calls; collects text extracted by OpenPDF.
package com.a.a.e.f;

public class s extends t {
    private final StringBuilder text = new StringBuilder();

    void add(String pageText) {
        text.append(pageText);
    }

    @Override
    public String c() {
        return text.toString();
    }
}
