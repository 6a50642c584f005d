/*
 * Declares a single callback that receives a vector element together with its element state and
 * context.
 */
package com.a.a.e.vector;

import com.valtano.lib.core.ElementContext;
import com.valtano.lib.core.ElementState;

public abstract interface ResultCallback
{
  public abstract void onResult(VectorElement element, ElementState state, ElementContext context);
}
