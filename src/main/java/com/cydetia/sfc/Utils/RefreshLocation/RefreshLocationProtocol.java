/*
 * Callback RefreshLocationManager invokes when a registered observer's time or distance threshold
 * is reached.
 */
package com.cydetia.sfc.Utils.RefreshLocation;

public interface RefreshLocationProtocol {
    void refreshFromLocationManager();
}
