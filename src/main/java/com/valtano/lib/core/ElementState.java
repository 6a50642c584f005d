package com.valtano.lib.core;

/**
 * The state handed to a ResultCallback with its element.
 */
public interface ElementState
{
}
