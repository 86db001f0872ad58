/*
 * Callback that receives a list of Parse objects of one subclass, or the fetch error.
 */
package com.cydetia.sfc.Callback;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

public interface ListCallback <T extends ParseObject> {
    //region ListCallback
    void done(List<T> parseObjectList, ParseException e);
    //endregion
}
