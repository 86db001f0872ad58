package com.cydetia.sfc.Callback;

/**
 * Signals only that work ended; carries no result or error.
 */
public interface Callback {
    //region Callback
    void done();
    //endregion
}
