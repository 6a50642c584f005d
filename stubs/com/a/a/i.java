// Stand-in for the shortened rectangle class the app calls; extends OpenPDF's Rectangle.
package com.a.a;

import com.lowagie.text.Rectangle;

public class i extends Rectangle {

    public i(Rectangle rectangle) {
        super(rectangle);
    }

    /** Left. */
    public float a() {
        return getLeft();
    }

    /** Right. */
    public float b() {
        return getRight();
    }

    /** Top. */
    public float d() {
        return getTop();
    }

    /** Bottom. */
    public float e() {
        return getBottom();
    }
}
