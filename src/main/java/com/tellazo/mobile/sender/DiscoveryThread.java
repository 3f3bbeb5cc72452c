/*
 * Runs discovery rounds until running is cleared. Each round starts an inquiry and waits for
 * discovery.inquiring to turn false while a Swing timer ticks timerListener once a second. It then
 * walks foundDevices, looks up the service of new or stale devices, and starts a DeviceSendThread
 * for each one that offers it, moving the progress bar one step per device. After a countdown it
 * checks that the stack is configured or that the local address equals serverAddress, and ends the
 * JVM otherwise. When the loop ends it resets the progress, the status and the frame's discovery
 * icon.
 */
package com.tellazo.mobile.sender;

import com.tellazo.mobile.pcBluetooth.DeviceItem;

import java.util.Iterator;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.swing.JOptionPane;
import javax.swing.Timer;

final class DiscoveryThread extends Thread {

    private BluetoothSender tf;

    DiscoveryThread(BluetoothSender tf) {
        super();
        this.tf = tf;
    }

    @Override
    public final void run() {
        while (tf.running) {
            // When the inquiry does not start, the round skips straight to the countdown.
            if (tf.discovery.startInquiry()) {
                tf.setStatusText("Bluetooth discovery started");

                // Reset so that the timer counts from zero in each round.
                tf.timerListener.elapsed = 0;
                Timer t = new Timer(1000, tf.timerListener);

                tf.statusIcon.setIcon(tf.searchIcon);

                if (tf.startButton != null) {
                    tf.startButton.setEnabled(false);
                    tf.sendButton.setEnabled(false);
                }

                t.start();
                // Polls the inquiring flag once a second until the inquiry ends.
                while (tf.discovery.inquiring) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
                t.stop();
                tf.setProgressValue(0);

                // Leaves mid-round when stopSending ran during the inquiry.
                if (!tf.running) {
                    break;
                }

                // The bar now counts found devices, with one step per device handled below.
                tf.progressBar.setMaximum(tf.discovery.foundDevices.size());
                tf.setStatusText("Bluetooth discovery found " + tf.discovery.foundDevices.size() + " devices");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                tf.setStatusText("Service discovery started");
                long now = System.currentTimeMillis();

                int i = 0;
                Iterator it = tf.discovery.foundDevices.iterator();
                while (it.hasNext() && tf.running) {
                    RemoteDevice remoteDevice = (RemoteDevice) it.next();
                    String address = remoteDevice.getBluetoothAddress();

                    // The age limit is 20 days, or 1,728,000,000 ms; a known entry last stamped 21
                    // days ago is looked up again only if needsRefresh is also true.
                    DeviceEntry deviceEntry = (DeviceEntry) tf.devices.get(address);

                    // unknown devices, or known ones not served for 20 days
                    if (deviceEntry == null || (deviceEntry.needsRefresh()
                            && (now - deviceEntry.getLastSeen()) > 20 * 24 * 60 * 60 * 1000L)) {

                        String service = tf.discovery.findService(remoteDevice.getBluetoothAddress());
                        boolean hasService = true;
                        // A missing service is stored as a single space, so updateDevice still
                        // records the device but with hasService false.
                        if (service == null) {
                            hasService = false;
                            service = " ";
                        }
                        DeviceEntry entry = tf.updateDevice(remoteDevice.getBluetoothAddress(), DeviceDiscovery.nameOf(remoteDevice), service);

                        if (entry != null) {
                            // Devices are listed and served only when startSending was given a
                            // window frame.
                            if (tf.frame != null) {
                                DeviceItem item = tf.frame.addDevice(entry, hasService);
                                if (hasService) {
                                    // Stamped only for devices that offer the service, so the age
                                    // test holds them back for the next 20 days.
                                    entry.setLastSeen(now);

                                    item.setSending(true);
                                    // The file count is read once here and passed to the send
                                    // thread, which loops over that many entries.
                                    int fileCount = tf.appList != null ? tf.appList.size() : 0;
                                    if (fileCount <= 0) {
                                        item.setStatus("ERROR: No distributed application");
                                        item.setSending(false);
                                    } else {
                                        if (entry == null) {
                                            tf.setStatusText("No Device selected");
                                            return;
                                        }
                                        ServiceRequest sq = new ServiceRequest();
                                        DeviceSendThread s = new DeviceSendThread(tf, item, entry, fileCount, sq);
                                        // The worker is set before start; the thread clears it
                                        // again when done.
                                        entry.setWorker(s);
                                        s.start();
                                    }
                                }
                            }
                        }
                    }
                    // Counted for every found device, whether or not it was handled.
                    i++;
                    tf.setProgressValue(i);
                }

                if (tf.startButton != null) {
                    tf.startButton.setEnabled(true);
                    tf.sendButton.setEnabled(true);
                }
                tf.statusIcon.setIcon(tf.idleIcon);
            }

            tf.progressBar.setMaximum(11);
            tf.setProgressValue(0);
            // Waits 5 seconds between rounds unless the window supplies its own frequency. The
            // countdown ends early once running is false.
            int seconds = 5;
            if (tf.frame != null) {
                seconds = tf.frame.getDiscoveryFrequency();
            }
            while (seconds > 0 && tf.running) {
                tf.setStatusText("Bluetooth discovery will restart in " + seconds + "s");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                seconds--;
            }

            // Checked after every round's countdown; when the stack is not configured and the
            // address differs, the dialog below ends the JVM.
            String addr = BluetoothSender.serverAddress;
            boolean good = false;
            try {
                // Any exception while reading the local address counts as a mismatch.
                if (tf.stack.isConfigured() || addr.equals(LocalDevice.getLocalDevice().getBluetoothAddress())) {
                    good = true;
                }
            } catch (Exception ex) {
                good = false;
            }
            if (!good) {
                JOptionPane.showMessageDialog(null, "Bluetooth Address Error! The Server cannot continue!\nPlease use the good Bluetooth USB dongle "
                        + "(" + addr + ").", "ERROR", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }

        // Reached only after running turns false.
        tf.setProgressValue(0);
        tf.setStatusText("Bluetooth Discovery Ready");
        if (tf.frame != null) {
            tf.frame.resetDiscoveryIcon();
        }

    }
}
