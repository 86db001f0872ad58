/*
 * Callback that reports a success flag together with a result object of any type.
 */
package com.cydetia.sfc.Callback;

public interface SuccessObjectCallback <T> {
    //region SuccessObjectCallback
    void done(Boolean success, T returnObject);
    //endregion
}
