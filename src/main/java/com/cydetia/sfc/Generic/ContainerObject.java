/*
 * Holds a public list of string values and has no behavior of its own.
 */
package com.cydetia.sfc.Generic;

import java.util.List;

public class ContainerObject {

    public List<String> objectValues;

}
