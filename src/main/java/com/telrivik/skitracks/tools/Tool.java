/*
 * Common contract for tools, supplying the display name and description shown in the tool list.
 */
package com.telrivik.skitracks.tools;

public interface Tool {

    String name();
    String getDescription();
}
