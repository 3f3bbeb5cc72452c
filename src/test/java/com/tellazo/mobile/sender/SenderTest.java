package com.tellazo.mobile.sender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

import com.tellazo.mobile.pcBluetooth.DeviceItem;
import com.tellazo.mobile.pcBluetooth.Fixture;

class SenderTest implements ProgressListener {

    /**
     * A synchronized Vector, since the listener callbacks may come from the thread that
     * sendToService starts rather than the test thread.
     */
    private final List<String> statuses = new Vector<String>();
    /**
     * These hold the last values given to setProgressMax and setProgressValue; JUnit Jupiter makes
     * a new instance for each test method by default, so they start fresh.
     */
    private int max;
    private int value;
    private boolean finished;

    @Test
    void fileIsPushedToThePhoneAtTheAddressWithProgress() throws Exception {
        BluetoothSender sender = Fixture.sender();
        File inbox = new File(Fixture.HOME, "inbox6");
        Fixture.Phone phone = Fixture.phone(6, inbox);
        Fixture.Phone plain = Fixture.phone(7, null);
        try {
            byte[] data = new byte[1500];
            // A non-zero final byte means an all-zero file of the right length would still fail
            // assertArrayEquals.
            data[1499] = 7;
            Thread thread = sender.sendToService(this, "note.txt", data, phone.address);
            // The join only bounds the wait; the phone's printed line checked next confirms the
            // push.
            thread.join(30000);
            // The expected text has the phone's own output format, "received NAME TYPE LENGTH".
            Fixture.waitFor("the push", () -> phone.output.indexOf("received note.txt text/plain 1500") >= 0);
            assertArrayEquals(data, Files.readAllBytes(new File(inbox, "note.txt").toPath()));
            assertEquals(1500, max);
            assertEquals(1500, value);
            assertEquals("note.txt sent", statuses.get(statuses.size() - 1));
            assertTrue(finished);
            // The second phone has no inbox folder, and the assertion requires sendToService to
            // give null instead of a thread for it.
            assertNull(sender.sendToService(this, "note.txt", data, plain.address));
        } finally {
            phone.stop();
            plain.stop();
        }
    }

    @Test
    void failedSendRestoresTheDeviceRow() throws Exception {
        BluetoothSender sender = new BluetoothSender(false, Fixture.plugin(), null);
        sender.appList = new AppList();
        DeviceEntry entry = new DeviceEntry();
        entry.address = "0B10000000F7";
        entry.name = "Gone";
        entry.service = "btgoep://0B10000000F7:1";
        DeviceItem item = Fixture.frame().addDevice(entry, true);
        Icon icon = item.getIcon();
        // Putting the row into its sending state lets the assertions below see that the failed
        // send undoes it.
        item.setSending(true);
        // The thread counted one file, but the list is empty when it reads it.
        DeviceSendThread thread = new DeviceSendThread(sender, item, entry, 1, new ServiceRequest());
        thread.start();
        thread.join(30000);
        assertFalse(item.getText().contains("sending"), item.getText());
        // The row must get back the very icon object it had before setSending, not merely an equal
        // one.
        assertSame(icon, item.getIcon());
        assertTrue(sender.isIdle());
    }

    @Override
    public void reportStatus(String message) {
        statuses.add(message);
    }

    @Override
    public void setProgressMax(int value) {
        max = value;
    }

    @Override
    public void setProgressValue(int value) {
        this.value = value;
    }

    @Override
    public void resetProgress() {
        // Only the value is zeroed; the maximum set earlier is kept.
        value = 0;
    }

    @Override
    public void onFinish() {
        finished = true;
    }
}
