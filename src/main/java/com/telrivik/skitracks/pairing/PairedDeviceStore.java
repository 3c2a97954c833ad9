/*
 * Process-wide singleton, created eagerly when the class loads, that passes both lookups unchanged
 * to a Parse-backed repository; callers reach it through getInstance because the constructor is
 * private.
 */
package com.telrivik.skitracks.pairing;

import com.telrivik.skitracks.pairing.parse.ParsePairedDeviceRepository;

public class PairedDeviceStore implements PairedDeviceRepository {

    private static final PairedDeviceStore instance = new PairedDeviceStore();
    private PairedDeviceRepository delegate;

    private PairedDeviceStore() {
        delegate = new ParsePairedDeviceRepository();
    }

    public static PairedDeviceStore getInstance() {
        return instance;
    }

    @Override
    public PairedDevice findByPairCode(int pairCode) {
        return delegate.findByPairCode(pairCode);
    }

    @Override
    public PairedDevice[] listForCurrentUser() {
        return delegate.listForCurrentUser();
    }
}
