/*
 * Closes an input stream when one is given and ignores any IOException, so finally blocks can call
 * it without a check.
 */
package com.tellazo.mobile.sender;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility for streams.
 */
public abstract class StreamUtil {

    public static void closeQuietly(final InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ex) {
        }
    }
}
