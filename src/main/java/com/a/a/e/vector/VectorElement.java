package com.a.a.e.vector;

/**
 * An element handed to a ResultCallback.
 */
public interface VectorElement
{
}
