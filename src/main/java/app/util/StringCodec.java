/*
 * Turns bytes into a String in the named charset, passing null through and rethrowing an unknown
 * charset as IllegalStateException.
 */
package app.util;

import java.io.UnsupportedEncodingException;

public final class StringCodec {

    public static String decodeString(byte[] bytes, String encoding) {
        if (bytes == null) {
            return null;
        }

        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(encoding + ": " + e);
        }
    }

}
