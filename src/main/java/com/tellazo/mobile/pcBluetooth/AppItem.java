package com.tellazo.mobile.pcBluetooth;

import java.io.File;
import java.util.Hashtable;

import javax.swing.JLabel;

/**
 * One application folder of the apps folder. It records the files that the
 * folder held when it was listed.
 */
public final class AppItem extends JLabel {

    /**
     * True when the application is the one distributed.
     */
    boolean shared;

    /**
     * The file names of the folder, by file name followed by its length.
     */
    private final Hashtable files = new Hashtable();

    AppItem(final File folder, final boolean shared) {
        super(folder.getName());
        this.shared = shared;
        final File[] list = folder.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].isFile()) {
                files.put(list[i].getName() + list[i].length(), list[i].getName());
            }
        }
    }

    /**
     * @param key a file name followed by its length in bytes
     * @return the file name recorded for that key when the folder was listed,
     * or null when the folder held no such file
     */
    public final String accepts(final String key) {
        return (String) files.get(key);
    }
}
