/*
 * Paired device: manufacturer, model, id, and pairing with the current user.
 */
package com.telrivik.skitracks.pairing;

public interface PairedDevice {

    String getManufacturer();
    String getModel();
    boolean pairWithCurrentUser();
    String getId();
}
