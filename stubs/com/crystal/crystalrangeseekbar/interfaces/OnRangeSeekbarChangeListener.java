// Stand-in for the CrystalRangeSeekbar library's OnRangeSeekbarChangeListener, which is not
// served: told the range seek bar's two values whenever either changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
