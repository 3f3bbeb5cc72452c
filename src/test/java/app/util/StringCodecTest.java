/*
 * Checks that StringCodec.decodeString decodes bytes with the named charset, returns null for null
 * bytes, and turns an unknown charset name into an IllegalStateException.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StringCodecTest {

    @Test
    void decodesAndHandlesNullBytesAndUnknownEncodings() throws Exception {
        assertEquals("Phone é", StringCodec.decodeString("Phone é".getBytes("UTF-8"), "UTF-8"));
        assertNull(StringCodec.decodeString(null, "UTF-8"));
        assertThrows(IllegalStateException.class, () -> StringCodec.decodeString(new byte[1], "no-such-encoding"));
    }
}
