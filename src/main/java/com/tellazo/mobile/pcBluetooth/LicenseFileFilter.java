/*
 * A file-chooser filter that shows every directory, plus files whose lower-cased extension after
 * the last dot occurs within the string ".lic". Names without a dot are hidden. The constructor
 * ignores its argument.
 */
package com.tellazo.mobile.pcBluetooth;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class LicenseFileFilter extends FileFilter
{
    LicenseFileFilter(final LicenseVerifier manager)
    {
    }

    @Override
	public final boolean accept(final File file)
    {
        if (file.isDirectory())
            return true;
        int n=file.getName().lastIndexOf('.');
        if(n ==-1)
            return false;
        return ".lic".indexOf(file.getName().substring(n +1).toLowerCase()) != -1;
    }

    @Override
	public final String getDescription()
    {
        return "*.lic";
    }
}
