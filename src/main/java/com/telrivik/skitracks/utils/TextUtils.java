/*
 * One helper that puts text into Unicode NFC. For example, e followed by a combining acute accent
 * becomes the single precomposed é.
 */
package com.telrivik.skitracks.utils;

import java.text.Normalizer;

/**
 * Text helpers for the account forms.
 */
public class TextUtils {

    /**
     * Unicode NFC form, so the same typed text gives the same credentials on every keyboard.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }
}
