/*
 * Callbacks that tell a fragment when it becomes visible or hidden.
 */
package com.cydetia.sfc.Generic;

public interface LazyLoadedFragment {
    void fragmentHasBecomeVisible();
    void fragmentHasBecomeHidden();
}
