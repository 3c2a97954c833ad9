/*
 * Finds paired devices by pair code or for the current user.
 */
package com.telrivik.skitracks.pairing;

public interface PairedDeviceRepository {

    PairedDevice findByPairCode(int pairCode);
    PairedDevice[] listForCurrentUser();
}
