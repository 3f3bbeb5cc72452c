/*
 * Maps the extension of a file name, lowercased, to a MIME type for eight fixed extensions.
 */
package com.tellazo.mobile.sender;

import java.util.Hashtable;

/**
 * MIME type map.
 */
public final class MimeTypes {

    private static Hashtable mimeTypes = new Hashtable();

    static {
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("mp3", "audio/mpeg");
        mimeTypes.put("txt", "text/plain");

        mimeTypes.put("jar", "application/java-archive");
        mimeTypes.put("jad", "text/vnd.sun.j2me.app-descriptor");
    }

    /**
     * Takes the text after the last dot, so Game.JAR gives jar; a name with no dot or an unlisted
     * extension returns null.
     */
    static String getMimeType(String name) {
        int i = name.lastIndexOf('.');
        String extension = i == -1 ? "" : name.substring(i + 1).toLowerCase();
        return (String) mimeTypes.get(extension);
    }
}
