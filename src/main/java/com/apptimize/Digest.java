/*
 * Hashes the bytes with SHA-1 and writes the 20-byte result as lowercase hex, which is always 40
 * characters.
 */
package com.apptimize;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Digest {
    private Digest() {
    }

    /** The hex of the bytes' SHA-1 digest. */
    static String compute(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // A Byte under %x prints as unsigned, so -1 gives ff, and %02 pads 10 to 0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform has SHA-1
            throw new IllegalStateException(ex);
        }
    }
}
