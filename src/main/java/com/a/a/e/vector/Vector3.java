/*
 * A three-component float vector that its methods never change: transform, subtract and cross each
 * build a new Vector3. Equality and hashing both work on the backing array element by element, so
 * they agree with each other.
 */
package com.a.a.e.vector;

import java.util.Arrays;

public class Vector3
{
  /**
   * Always exactly three entries, with x at index 0, y at 1 and z at 2; the constructor overwrites
   * the zero defaults.
   */
  private final float[] components = { 0.0F, 0.0F, 0.0F };

  public Vector3(float x, float y, float z)
  {
    this.components[0] = x;
    this.components[1] = y;
    this.components[2] = z;
  }

  public Vector3 transform(Matrix3 matrix)
  {
    // Multiplies this as a row vector on the left, reading get(k) as a flat index over nine
    // entries: output j is the sum over i of components[i] * get(3*i + j), so x uses entries 0, 3
    // and 6.
    float x = this.components[0] * matrix.get(0) + this.components[1] * matrix.get(3) + this.components[2] * matrix.get(6);
    float y = this.components[0] * matrix.get(1) + this.components[1] * matrix.get(4) + this.components[2] * matrix.get(7);
    float z = this.components[0] * matrix.get(2) + this.components[1] * matrix.get(5) + this.components[2] * matrix.get(8);
    return new Vector3(x, y, z);
  }

  public Vector3 subtract(Vector3 other)
  {
    float x = this.components[0] - other.components[0];
    float y = this.components[1] - other.components[1];
    float z = this.components[2] - other.components[2];
    return new Vector3(x, y, z);
  }

  public Vector3 cross(Vector3 other)
  {
    float x = this.components[1] * other.components[2] - this.components[2] * other.components[1];
    float y = this.components[2] * other.components[0] - this.components[0] * other.components[2];
    float z = this.components[0] * other.components[1] - this.components[1] * other.components[0];
    return new Vector3(x, y, z);
  }

  public float length()
  {
    return (float)Math.sqrt(lengthSquared());
  }

  public float lengthSquared()
  {
    return this.components[0] * this.components[0] + this.components[1] * this.components[1] + this.components[2] * this.components[2];
  }

  @Override
  public String toString()
  {
    return this.components[0] + "," + this.components[1] + "," + this.components[2];
  }

  @Override
  public int hashCode()
  {
    int result = 1;
    result = 31 * result + Arrays.hashCode(this.components);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Vector3 other = (Vector3)obj;
    // Arrays.equals compares floats by bit pattern, so NaN components match each other while 0.0
    // and -0.0 do not.
    if (!Arrays.equals(this.components, other.components))
      return false;
    return true;
  }
}
