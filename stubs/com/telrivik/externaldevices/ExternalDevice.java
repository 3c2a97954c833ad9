package com.telrivik.externaldevices;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the in-house externaldevices library (not in this tree): the device interface that WearSync implements.
 *
 * A device the phone app can talk to (such as a Wear watch), with what a device list shows of it.
 */
public interface ExternalDevice {
    boolean isEnabled();

    int getId();

    String name();

    String getDescription();

    int getIconResId();

    Fragment createSettingsFragment(FragmentManager fragmentManager);
}
