/*
 * Declares an empty class with no fields or methods.
 */
package com.telrivik.skitracks;

public class CardNotificationFragment {
}
