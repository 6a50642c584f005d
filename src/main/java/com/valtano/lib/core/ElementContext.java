package com.valtano.lib.core;

/**
 * The context handed to a ResultCallback with its element.
 */
public interface ElementContext
{
}
