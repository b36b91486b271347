/*
 * Uses Android's default Base64 flags; text it cannot decode makes Base64.decode throw
 * IllegalArgumentException.
 */
package com.apptimize;

import android.util.Base64;

final class Codec {
    private Codec() {
    }

    /** The bytes of embedded binary data, from their Base64 text. */
    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
