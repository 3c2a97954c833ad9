/*
 * Lets an object hand out a dependency-injection component of type C.
 */
package com.telrivik.skitracks.di;

public interface ComponentProvider<C> {
    C component();
}
