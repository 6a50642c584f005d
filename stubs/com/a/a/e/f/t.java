// Stand-in for the shortened text extraction strategy type the app calls; holds text extracted by OpenPDF.
package com.a.a.e.f;

public abstract class t {

    /** The collected text. */
    public abstract String c();
}
