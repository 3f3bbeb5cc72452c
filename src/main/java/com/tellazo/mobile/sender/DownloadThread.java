/*
 * Loads one file into owner.fileData and owner.fileName, from a local path when url names an
 * existing file, or else through a URL connection. The name keeps only the part after the last
 * slash, or after the last backslash when there is no slash: "/apps/game.jar" becomes "game.jar".
 * An error shows in the status text, and the idle icon returns in either case.
 */
package com.tellazo.mobile.sender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * App Downloading thread.
 */
final class DownloadThread extends Thread {

    private String url;
    private BluetoothSender owner;

    DownloadThread(BluetoothSender owner, String url) {
        super();
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        InputStream is = null;

        try {
            owner.statusIcon.setIcon(owner.downloadIcon);
            File distributingFile = new File(url);
            String fileName;

            if (distributingFile.exists()) {
                is = new FileInputStream(distributingFile);
                fileName = distributingFile.getName();
            } else {
                URL u = new URL(url);
                URLConnection c = u.openConnection();
                is = c.getInputStream();
                fileName = u.getFile();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the whole stream in 255-byte chunks until read returns -1.
            byte[] buf = new byte[255];
            int size = is.read(buf);
            while (size != -1) {
                baos.write(buf, 0, size);
                size = is.read(buf);
            }

            owner.fileData = baos.toByteArray();

            int i = fileName.lastIndexOf('/');
            if (i == -1) {
                i = fileName.lastIndexOf('\\');
            }

            if (i == -1) {
                owner.fileName = fileName;
            } else {
                owner.fileName = fileName.substring(i + 1);
            }

        } catch (Throwable t) {
            owner.setStatusText("Download error " + t.getMessage());
        } finally {
            // Runs after success or failure, so the stream is closed and the download icon
            // cleared.
            StreamUtil.closeQuietly(is);
            owner.statusIcon.setIcon(owner.idleIcon);
        }

    }
}
