/*
 * Keeps file names and their bytes in two parallel lists that share one index, so getName(i) and
 * getData(i) always describe the same file.
 */
package com.tellazo.mobile.sender;

import java.util.ArrayList;

/**
 * The application file list for sending.
 */
public final class AppList {

    private ArrayList names;
    private ArrayList data;

    protected AppList() {
        names = new ArrayList(2);
        data = new ArrayList(2);
    }

    protected final void clear() {
        names.clear();
        data.clear();
    }

    protected final int size() {
        return data.size();
    }

    /**
     * Names ending in .jad go to the end and any other name to the front, so descriptors follow
     * the other files: adding b.jad then a.jar gives [a.jar, b.jad].
     */
    protected final void add(final String name, final byte[] appData) {
        if (name.endsWith(".jad")) {
            names.add(name);
            data.add(appData);
        } else {
            names.add(0, name);
            data.add(0, appData);
        }
    }

    protected final String getName(final int index) {
        return (String) names.get(index);
    }

    protected final byte[] getData(final int index) {
        return (byte[]) data.get(index);
    }
}
