/*
 * Holds the shared state of the Bluetooth sending tool and drives it: the known device table, the
 * file list read from an app folder, the single downloaded file and the progress widgets.
 * bindProgress must run first, since it sets the progress bar and status icon and queues the check
 * that creates the discovery object; startSending, stopSending and sendToService use that object.
 * startSending sets running and launches a DiscoveryThread, which reads these fields directly and
 * starts one send thread per served device. sendingCount tracks those sends so isIdle can tell
 * when discovery and every send have finished.
 */
package com.tellazo.mobile.sender;

import com.tellazo.mobile.pcBluetooth.AppItem;
import com.tellazo.mobile.pcBluetooth.BluetoothPlugin;
import com.tellazo.mobile.pcBluetooth.BluetoothServerFrame;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.bluetooth.LocalDevice;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Bluetooth Sender
 */
public class BluetoothSender implements ProgressListener, ActionListener {

    JLabel statusIcon;
    String statusText;
    JProgressBar progressBar;

    ImageIcon idleIcon;
    ImageIcon sendIcon;
    ImageIcon searchIcon;
    ImageIcon downloadIcon;

    private JComboBox deviceCombo;
    JButton startButton;
    JButton sendButton;
    private JButton exitButton;

    DeviceDiscovery discovery;

    /**
     * Device table keyed by Bluetooth address, filled from DeviceStore at construction and written
     * back by updateDeviceList.
     */
    Hashtable devices = new Hashtable();

    /**
     * The single file for the send button, filled in by DownloadThread together with fileData.
     */
    String fileName;
    byte[] fileData;

    /**
     * Queue of URLs; after each successful manual send, SendThread takes the first one and
     * downloads it.
     */
    List pendingUrls = new Vector();

    /**
     * Loop flag polled by DiscoveryThread between steps; clearing it ends the rounds and the
     * countdown.
     */
    boolean running = false;

    BluetoothServerFrame frame;

    TimerListener timerListener = new TimerListener(this);

    private String appDirectory;

    AppList appList;

    /**
     * Number of DeviceSendThread instances running now; each one increments it on start and
     * decrements it when done.
     */
    final AtomicInteger sendingCount = new AtomicInteger();

    BluetoothPlugin stack;

    /**
     * Static, so the constructor or setServerAddress replaces it for all instances;
     * DiscoveryThread compares it with the local adapter address after every round.
     */
    static String serverAddress = "00198600223B";

    /**
     * Loads the saved devices and the four status icons from the classpath. No widget is set yet,
     * so the progress methods need bindProgress to run first.
     */
    public BluetoothSender(boolean window, BluetoothPlugin stack, String serverAddress) {
        BluetoothSender.serverAddress = serverAddress;
        DeviceStore.load(devices);
        Image iconImage = Toolkit.getDefaultToolkit().getImage(BluetoothSender.class.getResource("/icon.png"));
        idleIcon = new ImageIcon(iconImage);
        iconImage = Toolkit.getDefaultToolkit().getImage(BluetoothSender.class.getResource("/transfer_16x16.png"));
        sendIcon = new ImageIcon(iconImage);
        iconImage = Toolkit.getDefaultToolkit().getImage(BluetoothSender.class.getResource("/search.png"));
        searchIcon = new ImageIcon(iconImage);
        iconImage = Toolkit.getDefaultToolkit().getImage(BluetoothSender.class.getResource("/download.png"));
        downloadIcon = new ImageIcon(iconImage);
        this.stack = stack;
    }

    /**
     * Idle only when no discovery loop runs and the send count is zero or below.
     */
    public final boolean isIdle() {
        return !running && sendingCount.get() <= 0;
    }

    /**
     * Returns the removed entry or null; the table is saved again only when something was removed.
     */
    public final DeviceEntry removeDevice(String key) {
        DeviceEntry entry = (DeviceEntry) devices.remove(key);
        if (entry != null) {
            updateDeviceList();
        }

        return entry;
    }

    public final void clearDevices() {
        devices.clear();
        updateDeviceList();
    }

    /**
     * Rebuilds appList from the files in appDirectory/item text. Nothing happens without an app
     * directory, and a null item leaves the list empty. A file rejected by item.accepts shows an
     * error and stops the loop, keeping the files already added. A file that can't be read shows
     * the same error and leaves the list empty.
     */
    public final void sendFolder(AppItem item) {
        if (appDirectory == null) {
            return;
        }

        if (appList == null) {
            appList = new AppList();
        } else {
            appList.clear();
        }

        if (item == null) {
            return;
        }

        try {
            // The folder is the item's text resolved under the app directory.
            File file = new File(appDirectory + "/" + item.getText());
            if (!file.exists() || !file.isDirectory()) {
                JOptionPane.showMessageDialog(null, "J2me Application [" + file.getName() + "] error!",
                        "ERROR", JOptionPane.ERROR_MESSAGE);
                return;
            }

            File files[] = file.listFiles();
            int length = files.length;

            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    // Subdirectories are skipped; only plain files are read.
                    if (files[i].isFile()) {
                        InputStream is = null;
                        try {
                            String fileName = files[i].getName();
                            // accepts gets the file name with its byte length appended, so app.jar
                            // of 1200 bytes is passed as app.jar1200; a null result rejects the
                            // file.
                            if (item.accepts(fileName + files[i].length()) != null) {
                                is = new FileInputStream(files[i]);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Reads the whole file in 255-byte chunks until read returns -1.
                                final byte buf[] = new byte[255];
                                int size = is.read(buf);
                                while (size != -1) {
                                    baos.write(buf, 0, size);
                                    size = is.read(buf);
                                }
                                appList.add(fileName, baos.toByteArray());
                            } else {
                                JOptionPane.showMessageDialog(null, "J2me Application [" + file.getName() +
                                        "] error!", "ERROR", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            appList.clear();
                            JOptionPane.showMessageDialog(null, "J2me Application [" + file.getName() +
                                    "] error!", "ERROR", JOptionPane.ERROR_MESSAGE);
                            return;
                        } finally {
                            StreamUtil.closeQuietly(is);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures outside the per-file block are only logged, with no dialog.
            ex.printStackTrace();
        }
    }

    /**
     * Stores the widgets, then queues DiscoveryStarter on the event thread; services is null here,
     * so the starter initialises discovery and sets the status without downloading anything.
     */
    public final void bindProgress(JProgressBar bar, JLabel statusIcon) {
        this.progressBar = bar;
        this.statusIcon = statusIcon;

        String[] services = null;
        SwingUtilities.invokeLater(new DiscoveryStarter(this, services));
    }

    public final void setAppDirectory(String appDirectory) {
        this.appDirectory = appDirectory;
    }

    @Override
    public final void reportStatus(String message) {
        setStatusText(message);
    }

    /**
     * statusText is kept so that ProgressUpdater can write it to the bar again after a value
     * change.
     */
    protected final void setStatusText(String text) {
        this.statusText = text;
        progressBar.setString(text);
    }

    @Override
    public final void setProgressMax(int value) {
        progressBar.setMaximum(value);
    }

    @Override
    public final void setProgressValue(int value) {
        // Sets the value at once and queues a task on the event thread that reapplies the status
        // text.
        progressBar.setValue(value);
        SwingUtilities.invokeLater(new ProgressUpdater(this));
    }

    @Override
    public final void resetProgress() {
        progressBar.setValue(0);
    }

    @Override
    public final void onFinish() {
    }

    /**
     * Creates the discovery helper only when the local adapter returns an accepted address. Any
     * failure lands in the catch, which disables the buttons when a window built them, shows the
     * off icon and returns false.
     */
    protected final boolean initDiscovery() {
        try {
            String address = LocalDevice.getLocalDevice().getBluetoothAddress();
            if ("000000000000".equals(address)) {
                throw new Exception();
            }

            discovery = new DeviceDiscovery(this);
            setStatusText("Bluetooth Discovery Ready");
            return true;
        } catch (Throwable t) {
            if (startButton != null) {
                startButton.setEnabled(false);
                deviceCombo.setEnabled(false);
                sendButton.setEnabled(false);
            }
            statusIcon.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(BluetoothSender.class.getResource("/bt-off.png"))));
            setStatusText("Bluetooth discovery not available");
            return false;
        }
    }

    public static void setServerAddress(String svAddress) {
        serverAddress = svAddress;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Start begins discovery rounds, exit cancels discovery and ends the JVM, and send pushes
        // fileName and fileData to the selected device on a new SendThread.
        if (event.getSource() == startButton) {
            running = true;
            startDiscovery();
        } else if (event.getSource() == exitButton) {
            running = false;
            if (discovery != null) {
                discovery.cancel();
                discovery = null;
            }
            System.exit(0);
        } else if (event.getSource() == sendButton) {
            DeviceEntry device = getSelectedDevice();

            if (device == null) {
                setStatusText("No Device selected");
                return;
            }

            // Read once into locals so that the null check and the request see the same values.
            String fn = this.fileName;
            byte[] fd = this.fileData;
            if (fn == null) {
                setStatusText("No file selected");
                return;
            }

            ServiceRequest req = new ServiceRequest(this, fn, fd);
            SendThread s = new SendThread(this, device, req);
            s.start();

        }
    }

    /**
     * Persists the device table with the selected device's address, or null when nothing is
     * selected; no widget is changed.
     */
    public final void updateDeviceList() {
        DeviceEntry selected = getSelectedDevice();
        DeviceStore.save(devices, selected == null ? null : selected.address);
    }

    /**
     * Creates or refreshes the entry for addr; service must not be null, because trim is called on
     * it. The stored name is replaced only while unset or still equal to the address, so a real
     * name, once learned, stays. hasService is true for any non-blank service, and the
     * single-space placeholder from DiscoveryThread gives false.
     */
    final DeviceEntry updateDevice(String addr, String name, String service) {
        DeviceEntry device = (DeviceEntry) devices.get(addr);
        if (device == null) {
            device = new DeviceEntry();
        }

        device.address = addr;
        if (device.name == null) {
            device.name = name;
        } else if (addr.equals(device.name)) {
            device.name = name;
        }
        device.service = service;
        device.setHasService(!service.trim().equals(""));

        devices.put(addr, device);
        return device;
    }

    public final Hashtable getDevices() {
        return devices;
    }

    /**
     * Starts only when not already running and the app list holds files. While running it returns
     * false silently; with no files it shows an error and returns false.
     */
    public final boolean startSending(BluetoothServerFrame frame) {
        if (!running) {
            if (appList != null && appList.size() > 0) {
                this.frame = frame;
                running = true;
                startDiscovery();
                return true;
            } else {
                JOptionPane.showMessageDialog(null, "No Distributed J2me Application!",
                        "ERROR", JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }

    /**
     * Clears running so DiscoveryThread stops at its next check, and cancels the current inquiry;
     * discovery must already exist.
     */
    public final void stopSending(BluetoothServerFrame frame) {
        running = false;
        this.frame = frame;
        discovery.cancel();
    }

    /**
     * Looks up the service for addr and, when it is found and a file name is given, sends on a
     * ServiceThread. Returns that thread, or null when nothing was started.
     */
    public final Thread sendToService(ProgressListener listener, String fileName, byte[] fileData, String addr) {
        ServiceThread st = null;

        String service = discovery.findService(addr);

        if (service != null) {
            if (fileName == null) {
                listener.reportStatus("No file selected");
            } else {
                ServiceRequest req = new ServiceRequest(listener, fileName, fileData);
                st = new ServiceThread(this, req, service);
                st.start();
            }
        }

        return st;
    }

    private void startDiscovery() {
        // Uses the same scale of 11 that DiscoveryThread restores between rounds.
        progressBar.setMaximum(11);
        setProgressValue(0);

        DiscoveryThread t = new DiscoveryThread(this);
        t.start();
    }

    /**
     * Returns null when there is no combo, when the selection is missing or not a DeviceEntry, or
     * when reading it throws.
     */
    private DeviceEntry getSelectedDevice() {
        Object dev = null;
        try {
            if (deviceCombo != null) {
                dev = deviceCombo.getSelectedItem();
                if (dev == null || !(dev instanceof DeviceEntry)) {
                    return null;
                }
            }
        } catch (Exception e) {
            dev = null;
        }

        return (DeviceEntry) dev;
    }

    /**
     * Runs the download on its own thread; the result lands in fileName and fileData.
     */
    protected final void downloadFile(String url) {
        DownloadThread t = new DownloadThread(this, url);
        t.start();
    }

}
