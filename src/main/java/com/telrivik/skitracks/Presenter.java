/*
 * Declares the resume and pause hooks that a presenter exposes.
 */
package com.telrivik.skitracks;

public interface Presenter {
    void resume();
    void pause();
}
