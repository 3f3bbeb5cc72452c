package com.tellazo.mobile.pcBluetooth;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * To use the extension based filtering, pass a set of these objects to your
 * choosers:JFileChooser.
 *  Make sure you add the instances to the file chooser
 * before calling the {@code JFileChooser.showDialog()} method.
 *
 */
final class ExtensionFileFilter extends FileFilter {
    /**
     * The description of this filter. For example: "HTML Documents".
     */
    private String description;

    /**
     * The array of extensions.
     */
    private String[] extensions;

    /**
     * Constructs the filter.
     *
     * @param exts Array of String that determines the files extensions.
     * @param desc A String which describes this filter.
     */
    public ExtensionFileFilter(final String[] exts, final String desc) {
        this.extensions = exts;
        this.description = desc;
    }

    /**
     * {@inheritDoc} overriden from superclass {@link FileFilter}.
     */
    @Override
    public final boolean accept(final File file) {
        if (file.isDirectory()) {
            return true;
        }

        String extension = null;
        String s = file.getName();
        int i = s.lastIndexOf('.');

        if ((i > 0) && (i < (s.length() - 1))) {
            extension = s.substring(i + 1).toLowerCase();
        }

        if (extension != null) {
            boolean b = false;

            for (i = 0; i < this.extensions.length; i++) {
                if (extension.equals(this.extensions[i])) {
                    b = true;

                    break;
                }
            }

            return b;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc} overriden from superclass {@link FileFilter}.
     */
    @Override
    public final String getDescription() {
        return this.description;
    }
}
