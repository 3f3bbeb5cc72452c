/*
 * Drives the main window's controls on the event thread and checks what they show and save:
 * document sharing, media lists by type, application state and discovery frequency, a cancelled
 * transfer, the status labels and the catalog's handling of types. addMedia and removeAllMedia are
 * also used by DocumentServerTest. Tests that add media or change the frequency restore the state
 * at their end, since the plugin and its settings file are shared by all test classes.
 */
package com.tellazo.mobile.pcBluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowTest {

    private static BluetoothPlugin plugin;
    private static BluetoothServerFrame frame;

    @BeforeAll
    static void start() throws Exception {
        plugin = Fixture.plugin();
        frame = plugin.frame;
    }

    /**
     * Selects the media type, clicks add and lets answerDialogs approve file in the chooser;
     * returns the dialog texts, the chooser's first.
     */
    static List<String> addMedia(final int type, final File file) throws Exception {
        final BluetoothServerFrame frame = Fixture.frame();
        return Fixture.answerDialogs(() -> Fixture.click(() -> {
            frame.mediaTypeBox.setSelectedIndex(type);
            frame.addMediaButton.doClick();
        }), file);
    }

    static void removeAllMedia() throws Exception {
        final BluetoothServerFrame frame = Fixture.frame();
        // Removes the first row until the list is empty; each click runs on the event thread, so
        // the size read after it is current.
        while (frame.mediaModel.size() > 0) {
            Fixture.click(() -> {
                frame.mediaList.setSelectedIndex(0);
                frame.removeMediaButton.doClick();
            });
        }
    }

    /**
     * The first UTF string that writeState writes is read back as the catalog.
     */
    private static String catalog() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.writeState(new DataOutputStream(out));
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray())).readUTF();
    }

    @Test
    void documentsAreListedAndTheirSharingIsSaved() throws Exception {
        assertEquals("[alpha, beta, gamma]", Arrays.toString(frame.contents.stream()
                .map(item -> ((ContentItem) item).getText()).toArray()));
        // gamma is hidden by the fixture's settings, so it starts unshared with the off icon.
        ContentItem gamma = (ContentItem) frame.contents.get(2);
        assertFalse(gamma.shared);
        assertEquals(plugin.offIcon, gamma.getIcon());
        ContentItem beta = (ContentItem) frame.contents.get(1);
        Fixture.click(() -> {
            frame.contentList.setSelectedIndex(1);
            // The share button toggles the selected document: beta starts shared, one click hides
            // it and a second shares it again.
            frame.shareButton.doClick();
        });
        assertEquals("hidden", Fixture.saved("content.beta"));
        assertEquals(plugin.offIcon, beta.getIcon());
        Fixture.click(() -> frame.shareButton.doClick());
        assertEquals("shared", Fixture.saved("content.beta"));
        assertTrue(beta.shared);
    }

    @Test
    void mediaAreAddedByTypeFromTheCurrentDirectoryAndRemoved() throws Exception {
        File clip = Fixture.write("clips/clip.3gp", "clip");
        // Type index 2 gives a chooser filtered to video files; approving a file saves its folder
        // as currentDirectory.
        assertTrue(addMedia(2, clip).get(0).endsWith(" video files"));
        assertEquals(clip.getParent(), Fixture.saved("currentDirectory"));
        List<String> dialogs = addMedia(3, Fixture.write("clips/notes.txt", "notes"));
        // The next chooser, for type 3, opens in that saved folder.
        assertTrue(dialogs.get(0).startsWith("chooser " + clip.getParent() + " "), dialogs.toString());
        assertTrue(catalog().contains("fileName=\"clip.3gp\""));
        assertTrue(catalog().contains("fileName=\"notes.txt\""));
        Fixture.click(() -> {
            // List rows read as type folder and file name, such as video/clip.3gp.
            frame.mediaList.setSelectedValue("video/clip.3gp", false);
            frame.removeMediaButton.doClick();
        });
        assertFalse(catalog().contains("clip.3gp"));
        assertEquals(Arrays.asList("others/notes.txt"), Arrays.asList(frame.mediaModel.toArray()));
        removeAllMedia();
    }

    @Test
    void applicationsAreListedWithTheirStatesAndTheFrequencyIsSaved() throws Exception {
        AppItem game = (AppItem) frame.appModel.get(0);
        assertEquals("game", game.getText());
        assertTrue(game.shared);
        Fixture.click(() -> {
            // Non-digits are dropped from the field: x1y2 becomes 12.
            frame.frequencyField.setText("x1y2");
            frame.frequencyButton.doClick();
        });
        assertEquals("12", frame.frequencyField.getText());
        assertEquals("12", Fixture.saved("j2meapp.devicediscoveryfreq"));
        assertEquals(12, frame.getDiscoveryFrequency());
        Fixture.click(() -> {
            frame.frequencyField.setText("");
            frame.frequencyButton.doClick();
        });
        // An empty field removes the setting and the frequency falls back to 30.
        assertEquals(null, Fixture.saved("j2meapp.devicediscoveryfreq"));
        assertEquals(30, frame.getDiscoveryFrequency());
        // Restores the frequency of 1 that the fixture's settings set.
        plugin.setDiscoveryFrequency(1);
    }

    @Test
    void transferRowShowsItsFileAndCancelStopsIt() throws Exception {
        File inbox = new File(Fixture.HOME, "inbox2");
        Fixture.Phone phone = Fixture.phone(2, inbox);
        try {
            // A 1,048,576-byte file keeps the transfer running long enough to cancel it midway.
            char[] big = new char[1 << 20];
            Arrays.fill(big, 'b');
            addMedia(3, Fixture.write("media/big.bin", new String(big)));
            final int row = frame.transferModel.getRowCount();
            Fixture.client("52", "big.bin", "3", phone.address, "big one");
            Fixture.waitFor("the row", () -> frame.transferModel.getRowCount() > row);
            // The row's columns hold the media type folder, the file name, and the address with
            // the client's label.
            assertEquals(Arrays.asList("others", "big.bin", phone.address + " - big one"), Arrays.asList(
                    frame.transferModel.getValueAt(row, 0), frame.transferModel.getValueAt(row, 1),
                    frame.transferModel.getValueAt(row, 2)));
            JProgressBar bar = (JProgressBar) frame.transferModel.getValueAt(row, 3);
            // Cancelling only after some bytes were sent makes the bar end between zero and its
            // maximum.
            Fixture.waitFor("the transfer", () -> bar.getValue() > 0);
            Fixture.click(() -> {
                frame.transferTable.setRowSelectionInterval(row, row);
                frame.cancelButton.doClick();
            });
            Fixture.waitFor("the cancel", () -> "Transfer cancelled".equals(bar.getString()));
            assertTrue(bar.getValue() < bar.getMaximum());
            // The phone reports the aborted PUT and keeps no file in its inbox.
            Fixture.waitFor("the abort", () -> phone.output.indexOf("aborted big.bin") >= 0);
            assertFalse(new File(inbox, "big.bin").exists());
        } finally {
            phone.stop();
            removeAllMedia();
        }
    }

    @Test
    void statusShowsAddressAndLicenseAndAnotherLicenseCanBeChosen() throws Exception {
        assertEquals(Fixture.localAddress(), frame.addressLabel.getText());
        assertEquals(plugin.btOnIcon, frame.addressLabel.getIcon());
        assertEquals(plugin.getBasePath(), frame.licenseLabel.getText());
        // The fixture's verifier gives no running number, so the label shows null.
        assertEquals("Running number: null", frame.runningNoLabel.getText());
        // Cancelling the licence chooser leaves the running number unchanged.
        List<String> dialogs = Fixture.answerDialogs(() -> Fixture.click(() -> frame.licenseButton.doClick()), null);
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0).startsWith("chooser "), dialogs.get(0));
        assertEquals("Running number: null", frame.runningNoLabel.getText());
    }

    @Test
    void catalogIgnoresATypeOutOfRangeAndRemovesTheNamedFile() {
        MediaCatalog catalog = new MediaCatalog();
        // Type 4 is out of range and ignored; removal needs the file's own type, so -1 leaves
        // b.png in place.
        catalog.addFile("a.png", 4);
        assertFalse(catalog.toXmlString().contains("a.png"));
        catalog.addFile("a.png", 0);
        catalog.addFile("b.png", 0);
        catalog.removeFile("a.png", 0);
        catalog.removeFile("b.png", -1);
        assertFalse(catalog.toXmlString().contains("a.png"));
        assertTrue(catalog.toXmlString().contains("b.png"));
    }
}
