// Stand-in for the CrystalRangeSeekbar library's OnSeekbarChangeListener, which is not served:
// told the seek bar's value whenever it changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
