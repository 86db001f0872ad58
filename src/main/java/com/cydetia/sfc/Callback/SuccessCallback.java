package com.cydetia.sfc.Callback;

/**
 * Reports a success flag paired with an exception for the failure case.
 */
public interface SuccessCallback {
    //region SuccessCallback
    void done(Boolean success, Exception e);
    //endregion
}
