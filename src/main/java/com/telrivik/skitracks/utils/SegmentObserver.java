/*
 * Declares no methods; SegmentDetector implements it only as a marker type.
 */
package com.telrivik.skitracks.utils;

public interface SegmentObserver {

}
