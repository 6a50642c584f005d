/*
 * Checks Vector3 against hand-computed results: transform multiplies the vector as a row by a
 * row-major Matrix3, cross is right-handed, and equality compares float bits.
 */
package com.a.a.e.vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class Vector3Test {

    @Test
    public void transformFollowsItsFormula() {
        Matrix3 identity = new Matrix3(1, 0, 0, 0, 1, 0, 0, 0, 1);
        assertEquals(new Vector3(1, -2, 3), new Vector3(1, -2, 3).transform(identity));
        // Component c is the sum of v[r] * m[r*3 + c].
        Matrix3 m = new Matrix3(1, 2, 3, 4, 5, 6, 7, 8, 9);
        // For (1, 2, 3) this gives 30, 36, 42.
        assertEquals(new Vector3(1 + 8 + 21, 2 + 10 + 24, 3 + 12 + 27), new Vector3(1, 2, 3).transform(m));
    }

    @Test
    public void crossIsRightHandedAndSubtractAndLengthsHold() {
        Vector3 x = new Vector3(1, 0, 0);
        Vector3 y = new Vector3(0, 1, 0);
        assertEquals(new Vector3(0, 0, 1), x.cross(y));
        assertEquals(new Vector3(0, 0, -1), y.cross(x));
        Vector3 d = new Vector3(5, 3, 4).subtract(new Vector3(2, 3, 0));
        assertEquals(new Vector3(3, 0, 4), d);
        // 9 + 16 = 25, and its root is exactly 5, so zero tolerance holds.
        assertEquals(25f, d.lengthSquared(), 0);
        assertEquals(5f, d.length(), 0);
    }

    @Test
    public void equalityIsBitwise() {
        // 0 and -0 are equal as floats but differ in bits.
        assertNotEquals(new Vector3(0f, 0, 0), new Vector3(-0f, 0, 0));
        assertEquals(new Vector3(Float.NaN, 0, 0), new Vector3(Float.NaN, 0, 0));
        assertEquals(new Vector3(1, 2, 3).hashCode(), new Vector3(1, 2, 3).hashCode());
        // An anonymous subclass with equal components is unequal.
        assertNotEquals(new Vector3(1, 2, 3), new Vector3(1, 2, 3) { });
    }
}
