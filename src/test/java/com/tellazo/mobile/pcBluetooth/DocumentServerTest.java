/*
 * Talks to the running program's document server through client processes, one per request, each
 * starting with a numeric code: 50 lists documents, 51 sends one, 52 pushes a media file to a
 * phone and 53 returns the media catalog. The media added here are removed after all tests, since
 * the window and its lists are shared with other test classes.
 */
package com.tellazo.mobile.pcBluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocumentServerTest {

    private static BluetoothServerFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = Fixture.frame();
    }

    @AfterAll
    static void removeMedia() throws Exception {
        WindowTest.removeAllMedia();
    }

    @Test
    void contentListNamesTheSharedDocuments() throws Exception {
        // Only shared documents are listed: gamma is hidden by the settings the fixture wrote.
        String out = Fixture.client("50");
        assertTrue(out.contains("alpha\n"), out);
        assertFalse(out.contains("gamma"), out);
        assertTrue(frame.logArea.getText().contains("SERVER processConnection 0x50 connection"));
    }

    @Test
    void documentIsSentAndMissingOrOutsideOnesGetMinusOne() throws Exception {
        // alpha.jmm holds the 14 bytes of "alpha document"; a missing name and a path leaving the
        // content folder both answer -1.
        assertTrue(Fixture.client("51", "alpha").contains("bytes 14\n"));
        assertTrue(Fixture.client("51", "missing").contains("bytes -1\n"));
        assertTrue(Fixture.client("51", "../outside").contains("bytes -1\n"));
        assertTrue(frame.logArea.getText().contains("SERVER processConnection send file ../outside"));
    }

    @Test
    void mediaCatalogHoldsTheFilesAddedInTheWindow() throws Exception {
        WindowTest.addMedia(1, Fixture.write("media/song.mp3", "la la"));
        String out = Fixture.client("53");
        assertTrue(out.contains("<file fileName=\"song.mp3\" label=\"song\"/>"), out);
    }

    @Test
    void mediaFileIsPushedToThePhoneNamedInTheRequest() throws Exception {
        Fixture.Phone phone = Fixture.phone(1, new File(Fixture.HOME, "inbox1"));
        try {
            WindowTest.addMedia(0, Fixture.write("media/pic.png", "png bytes"));
            int rows = frame.transferModel.getRowCount();
            // Arguments after the code are the file name, the media type index, the target address
            // and a label shown after the address in the row.
            Fixture.client("52", "pic.png", "0", phone.address, "to Phone One");
            Fixture.waitFor("the push", () -> phone.output.indexOf("received pic.png image/png 9") >= 0);
            assertEquals("image", frame.transferModel.getValueAt(rows, 0));
            assertEquals(phone.address + " - to Phone One", frame.transferModel.getValueAt(rows, 2));
            JProgressBar bar = (JProgressBar) frame.transferModel.getValueAt(rows, 3);
            Fixture.waitFor("the end", () -> "pic.png sent".equals(bar.getString()));
            // A finished transfer leaves the bar full.
            assertEquals(bar.getMaximum(), bar.getValue());

            Fixture.client("52", "never.png", "0", phone.address, "");
            // A file never added gives an error row instead of a push; String.valueOf keeps the
            // check working while the bar text is still null.
            Fixture.waitFor("the error", () -> frame.transferModel.getRowCount() > rows + 1
                    && String.valueOf(((JProgressBar) frame.transferModel.getValueAt(rows + 1, 3)).getString())
                    .startsWith("Error: cannot get data"));
        } finally {
            phone.stop();
        }
    }
}
