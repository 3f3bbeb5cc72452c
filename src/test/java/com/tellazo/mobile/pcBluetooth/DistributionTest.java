/*
 * Runs application distribution rounds of the one shared program against two phone processes, one
 * offering OBEX push and one not, in a fixed order because each test starts from the device table
 * and settings the previous one left. Test 1 starts distribution and checks the pushed files and
 * rows, test 2 the twenty-day rule and its persistence, tests 3 and 4 the refusals when no usable
 * application is shared, and test 5 the removal of saved devices. startStop toggles a single
 * button, so every start in a test is matched by a stop.
 */
package com.tellazo.mobile.pcBluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.tellazo.mobile.sender.BluetoothSender;
import com.tellazo.mobile.sender.DeviceEntry;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DistributionTest {

    /**
     * Inbox of the phone with the push service; the pushed files are read back from it.
     */
    private static final File INBOX = new File(Fixture.HOME, "inbox4");

    private static BluetoothPlugin plugin;
    private static BluetoothServerFrame frame;
    private static Fixture.Phone served;
    private static Fixture.Phone plain;

    @BeforeAll
    static void start() throws Exception {
        plugin = Fixture.plugin();
        frame = plugin.frame;
        // Device id 4 gets an inbox and so a push service; id 5 gets none and must be reported as
        // lacking it.
        served = Fixture.phone(4, INBOX);
        plain = Fixture.phone(5, null);
    }

    @AfterAll
    static void stopPhones() throws Exception {
        served.stop();
        plain.stop();
    }

    /**
     * The start button toggles between start and stop, so what a click does depends on the current
     * icon.
     */
    private static void startStop() {
        Fixture.click(() -> frame.startButton.doClick());
    }

    private static void stop() throws Exception {
        startStop();
        // Stopping counts as done only when the icon is back to start and the transfer manager
        // reports idle, so the next test begins with no round running.
        Fixture.waitFor("the stop", () -> frame.startButton.getIcon() == plugin.startIcon
                && plugin.getTransferManager().isIdle());
    }

    /**
     * A newly built sender stands for the program after a restart, so its table shows what was
     * saved rather than the running sender's live table.
     */
    private static Hashtable savedDevices() {
        return new BluetoothSender(false, plugin, null).getDevices();
    }

    /**
     * Returns an empty string, not null, when no row has the address, so equals checks can run
     * before the row appears.
     */
    private static String row(String address) {
        for (int i = 0; i < frame.deviceModel.size(); i++) {
            DeviceItem item = (DeviceItem) frame.deviceModel.get(i);
            if (item.address.equals(address)) {
                return item.getText();
            }
        }
        return "";
    }

    @Test
    @Order(1)
    void applicationIsPushedToEveryPhoneWithThePushService() throws Exception {
        final JProgressBar bar = frame.progressBar;
        final boolean[] seen = new boolean[2];
        startStop();
        assertEquals(plugin.stopIcon, frame.startButton.getIcon());
        // The bar's states pass quickly, so each is latched in seen on whichever poll observes it;
        // the wait ends only once the 11-step discovery, the restart countdown and the sent row
        // have all been seen.
        Fixture.waitFor("the rows and the countdown", () -> {
            seen[0] |= bar.getMaximum() == 11 && bar.getValue() > 0 && "Bluetooth discovery started".equals(bar.getString());
            seen[1] |= "Bluetooth discovery will restart in 1s".equals(bar.getString());
            return seen[0] && seen[1] && row(served.address).equals("Phone Four - game.jad sent");
        });
        String out = served.output.toString();
        int jar = out.indexOf("received game.jar application/java-archive 9");
        // The jar must arrive before the descriptor; both records give a size of 9, the length of
        // the texts the fixture wrote.
        assertTrue(jar >= 0 && jar < out.indexOf("received game.jad text/vnd.sun.j2me.app-descriptor 9"), out);
        assertEquals("jar bytes", new String(Files.readAllBytes(new File(INBOX, "game.jar").toPath()), "UTF-8"));
        assertEquals("jad bytes", new String(Files.readAllBytes(new File(INBOX, "game.jad").toPath()), "UTF-8"));
        assertEquals("Phone Five - no OBEX push service", row(plain.address));
        // The phone without push service is still recorded, with a single space as its service
        // string.
        assertEquals(" ", ((DeviceEntry) plugin.getTransferManager().getDevices().get(plain.address)).service);
        stop();
    }

    @Test
    @Order(2)
    void servedPhoneIsNotServedAgainWithinTwentyDaysAlsoAfterARestart() throws Exception {
        DeviceEntry saved = (DeviceEntry) savedDevices().get(served.address);
        // The served phone's last-seen time was saved within the last two minutes, by the first
        // test.
        assertTrue(System.currentTimeMillis() - saved.getLastSeen() < 120000);
        served.output.setLength(0);
        startStop();
        Fixture.waitFor("a round", () -> String.valueOf(frame.progressBar.getString())
                .startsWith("Bluetooth discovery will restart in "));
        // Two more seconds after a full round leave the sender time to push; no file may arrive
        // because the phone was served too recently.
        Thread.sleep(2000);
        assertFalse(served.output.toString().contains("received"), served.output.toString());
        DeviceEntry live = (DeviceEntry) plugin.getTransferManager().getDevices().get(served.address);
        // Moves the live entry's last-seen time back 21 days, 1,814,400,000 ms, which makes the
        // phone due again on a following round.
        live.setLastSeen(System.currentTimeMillis() - 21 * 24 * 60 * 60 * 1000L);
        Fixture.waitFor("the push after twenty days", () -> served.output.indexOf("received game.jad") >= 0);
        stop();
    }

    @Test
    @Order(3)
    void withoutApplicationTheStartGivesAnErrorAndNoStart() throws Exception {
        Fixture.click(() -> {
            // Index 0 is the game; the distribute button toggles it from shared to hidden, as the
            // saved setting then shows.
            frame.appList.setSelectedIndex(0);
            frame.distributeButton.doClick();
        });
        assertEquals("hidden", Fixture.saved("j2meapp.game"));
        // The start runs on its own thread so the error dialog it raises can be read and closed.
        List<String> dialogs = Fixture.answerDialogs(() -> startStop(), null);
        assertTrue(dialogs.get(0).contains("No Distributed J2me Application!"), dialogs.toString());
        assertEquals(plugin.startIcon, frame.startButton.getIcon());
        assertTrue(plugin.getTransferManager().isIdle());
    }

    @Test
    @Order(4)
    void applicationFileChangedSinceItWasListedOrUnreadableIsRefused() throws Exception {
        // Changing the jar's content after it was listed makes distributing it fail; the original
        // text is written back so later tests see the listed file again.
        Fixture.write("apps/game/game.jar", "jar bytes changed");
        try {
            List<String> dialogs = Fixture.answerDialogs(() -> Fixture.click(() -> frame.distributeButton.doClick()), null);
            assertTrue(dialogs.get(0).contains("J2me Application [game] error!"), dialogs.toString());
        } finally {
            Fixture.write("apps/game/game.jar", "jar bytes");
        }
        // A descriptor whose reads fail with an I/O error leaves nothing of the application to distribute.
        final File broken = Fixture.write("apps/broken/game.jar", "jar bytes").getParentFile();
        Files.createSymbolicLink(new File(broken, "game.jad").toPath(), Paths.get("/proc/self/mem"));
        try {
            // The broken folder is handed straight to sendFolder, and startSending afterwards must
            // find nothing to distribute.
            List<String> dialogs = Fixture.answerDialogs(() -> plugin.getTransferManager().sendFolder(new AppItem(broken, true)), null);
            assertTrue(dialogs.get(0).contains("J2me Application [broken] error!"), dialogs.toString());
            dialogs = Fixture.answerDialogs(() -> plugin.getTransferManager().startSending(frame), null);
            assertTrue(dialogs.get(0).contains("No Distributed J2me Application!"), dialogs.toString());
        } finally {
            // delete removes the link itself and not its target, since listFiles on a link to a
            // file returns null and File.delete deletes the link.
            Fixture.delete(broken);
        }
    }

    @Test
    @Order(5)
    void removingAndClearingDevicesChangeTheSavedTable() throws Exception {
        Fixture.click(() -> {
            for (int i = 0; i < frame.deviceModel.size(); i++) {
                // The served phone's row is found by address, since row order follows discovery
                // order.
                if (((DeviceItem) frame.deviceModel.get(i)).address.equals(served.address)) {
                    frame.deviceList.setSelectedIndex(i);
                }
            }
            frame.removeDeviceButton.doClick();
        });
        assertNull(savedDevices().get(served.address));
        assertTrue(savedDevices().containsKey(plain.address));
        // Clearing empties both the saved table and the shown list.
        Fixture.click(() -> frame.clearDevicesButton.doClick());
        assertTrue(savedDevices().isEmpty());
        assertEquals(0, frame.deviceModel.size());
    }
}
