package com.a.a.e.vector;

/**
 * Immutable 3x3 float matrix, stored row-major: get(r * 3 + c) is row r, column c.
 */
public class Matrix3
{
  private final float[] values = new float[9];

  public Matrix3(float... values)
  {
    if (values.length != 9)
      throw new IllegalArgumentException("A 3x3 matrix takes 9 values, not " + values.length);
    System.arraycopy(values, 0, this.values, 0, 9);
  }

  public float get(int index)
  {
    return this.values[index];
  }
}
