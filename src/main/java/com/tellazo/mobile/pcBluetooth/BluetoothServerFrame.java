/*
 * Builds the server's tabbed window and keeps each tab's list in step with the folders, the saved
 * settings and the sender. The constructor lays out the tabs through panel(), which also routes
 * every button to actionPerformed; that method dispatches on the source, flips the chosen item's
 * state, saves it through the plugin and refreshes the icons. The distributing flag is shared
 * state: the start button sets it only when startSending succeeds, and only resetDiscoveryIcon
 * clears it. The frame is passed to startSending and stopSending, and its public and package
 * methods such as addDevice, addProgressBar, createSender, loadFileBytes and appendLog serve
 * callers outside its own event handling.
 */
package com.tellazo.mobile.pcBluetooth;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableModel;

import com.tellazo.mobile.sender.BluetoothSender;
import com.tellazo.mobile.sender.DeviceEntry;
import com.tellazo.mobile.sender.ProgressListener;

/**
 * The main window of the server: the shared documents, the media files, the
 * distributed applications with the phones found, the transfers, the log and
 * the license.
 */
public final class BluetoothServerFrame extends JFrame implements ActionListener {

    /**
     * Joins the home folder to the "content" and "apps" subfolder names, so home "/h" gives
     * "/h/content" on a system whose separator is "/".
     */
    static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Settings key for the seconds between discovery rounds; when it is absent, DEFAULT_FREQUENCY
     * applies in both the text field and getDiscoveryFrequency.
     */
    private static final String FREQUENCY = "j2meapp.devicediscoveryfreq";

    private static final String DEFAULT_FREQUENCY = "30";

    /**
     * The extensions offered by the chooser for each media type but "others".
     */
    private static final String[][] MEDIA_EXTENSIONS = {
        {"jpg", "jpeg", "gif", "png"}, {"mp3", "wav", "amr", "mid"}, {"3gp", "mp4"}};

    final String contentDir;

    final String appDir;

    /**
     * The documents of the content folder.
     */
    final Vector contents = new Vector();

    /**
     * The plugin's transfer manager, fetched once; every distribution, device and progress call of
     * the window goes through it.
     */
    private final BluetoothPlugin plugin;

    private final BluetoothSender sender;

    /**
     * Mirrors the keys of mediaFiles by file name and type index; writeState sends it as XML.
     */
    private final MediaCatalog catalog = new MediaCatalog();

    /**
     * The media files added, by type label and file name, as "image/a.png".
     */
    private final Hashtable mediaFiles = new Hashtable();

    /**
     * True from a successful startSending until resetDiscoveryIcon; stopSending alone leaves it
     * set.
     */
    private boolean distributing;

    /**
     * A JList built on a Vector reads that vector directly but gets no change events, so the items
     * are added before the window shows and later changes are followed by repaint.
     */
    final JList contentList = new JList(contents);
    final JButton shareButton = new JButton("Share / Hide");
    final JComboBox mediaTypeBox = new JComboBox();
    final DefaultListModel mediaModel = new DefaultListModel();
    final JList mediaList = new JList(mediaModel);
    final JButton addMediaButton = new JButton("Add...");
    final JButton removeMediaButton = new JButton("Remove");
    final DefaultListModel appModel = new DefaultListModel();
    final JList appList = new JList(appModel);
    final JButton distributeButton = new JButton("Distribute / Hide");
    final JTextField frequencyField = new JTextField(4);
    final JButton frequencyButton = new JButton("Set");
    final JButton startButton = new JButton();
    final DefaultListModel deviceModel = new DefaultListModel();
    final JList deviceList = new JList(deviceModel);
    final JButton removeDeviceButton = new JButton("Remove");
    final JButton clearDevicesButton = new JButton("Clear");
    /**
     * Cells are read-only; column 3 holds the row's JProgressBar object itself, drawn by the
     * renderer set on that column and read back by the cancel button.
     */
    final DefaultTableModel transferModel = new DefaultTableModel(
            new String[] {"Type", "File", "Description", "Progress"}, 0) {
        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }
    };
    final JTable transferTable = new JTable(transferModel);
    final JButton cancelButton = new JButton("Cancel");
    final JTextArea logArea = new JTextArea();
    final JLabel licenseLabel = new JLabel();
    final JLabel runningNoLabel = new JLabel();
    final JButton licenseButton = new JButton("Install license...");
    final JProgressBar progressBar = new JProgressBar();
    final JLabel statusIcon = new JLabel();
    final JLabel addressLabel = new JLabel();

    BluetoothServerFrame(final BluetoothPlugin plugin) {
        super("Jmm Bluetooth Server");
        this.plugin = plugin;
        this.sender = plugin.getTransferManager();
        final String home = plugin.resolveHomeDirectory();
        contentDir = home + fileSeparator + "content";
        appDir = home + fileSeparator + "apps";

        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Documents", panel(contentList, new IconListCellRenderer(this), shareButton));
        // One entry per type label in catalog order, so the combo's selected index is the type
        // index used by mediaType, the catalog and MEDIA_EXTENSIONS.
        for (int i = 0; i < MediaCatalog.TYPE_LABELS.length; i++) {
            mediaTypeBox.addItem(mediaType(i));
        }
        tabs.addTab("Media", panel(mediaList, null, mediaTypeBox, addMediaButton, removeMediaButton));
        // The document must be installed before setText, since setDocument would drop any text set
        // earlier.
        frequencyField.setDocument(new DigitsOnlyDocument());
        frequencyField.setText(plugin.settings.getProperty(FREQUENCY, DEFAULT_FREQUENCY));
        startButton.setIcon(plugin.startIcon);
        final JPanel apps = new JPanel(new BorderLayout());
        apps.add(panel(appList, new IconListCellRenderer(this), distributeButton,
                new JLabel("Discovery every (s)"), frequencyField, frequencyButton, startButton),
                BorderLayout.NORTH);
        apps.add(panel(deviceList, new ItemCellRenderer(this), removeDeviceButton, clearDevicesButton));
        tabs.addTab("Applications", apps);
        transferTable.getColumnModel().getColumn(3).setCellRenderer(new ProgressBarCellRenderer(this));
        tabs.addTab("Transfers", panel(transferTable, null, cancelButton));
        logArea.setEditable(false);
        tabs.addTab("Log", new JScrollPane(logArea));
        final JPanel license = new JPanel(new BorderLayout());
        license.add(licenseLabel);
        license.add(runningNoLabel, BorderLayout.NORTH);
        license.add(licenseButton, BorderLayout.SOUTH);
        // Wired here by hand because this button is not passed through panel(), which wires the
        // others.
        licenseButton.addActionListener(this);
        tabs.addTab("License", license);
        getContentPane().add(tabs);

        final JPanel status = new JPanel(new BorderLayout());
        progressBar.setStringPainted(true);
        status.add(statusIcon, BorderLayout.WEST);
        status.add(progressBar);
        status.add(addressLabel, BorderLayout.EAST);
        getContentPane().add(status, BorderLayout.SOUTH);
        try {
            // getLocalAddress throws when no adapter is usable, which switches the label to its
            // off text and icon.
            addressLabel.setText(BluetoothPlugin.getLocalAddress());
            addressLabel.setIcon(plugin.btOnIcon);
        } catch (BluetoothStateException ex) {
            addressLabel.setText("No Bluetooth adapter");
            addressLabel.setIcon(plugin.btOffIcon);
        }
        sender.bindProgress(progressBar, statusIcon);
        showLicense();

        listContents();
        listApps();
        // Devices loaded by the sender before the window existed are shown at once; a service URL
        // that is blank after trimming counts as no push service.
        final Enumeration devices = sender.getDevices().elements();
        while (devices.hasMoreElements()) {
            final DeviceEntry entry = (DeviceEntry) devices.nextElement();
            addDevice(entry, entry.service.trim().length() > 0);
        }
        // Closing the window ends the whole JVM, including any running distribution.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(640, 480);
    }

    /**
     * Builds a panel of a scrolled component with a row of controls above it.
     */
    private JPanel panel(final Component view, final ListCellRenderer renderer, final Component... controls) {
        // Only JButton controls get this frame as listener, so the combo box, label and text field
        // stay passive; the view is cast to JList only when a renderer is given, which is why the
        // table passes null.
        final JPanel panel = new JPanel(new BorderLayout());
        final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < controls.length; i++) {
            row.add(controls[i]);
            if (controls[i] instanceof JButton) {
                ((JButton) controls[i]).addActionListener(this);
            }
        }
        if (renderer != null) {
            ((JList) view).setCellRenderer(renderer);
        }
        panel.add(row, BorderLayout.NORTH);
        panel.add(new JScrollPane(view));
        return panel;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        final Object source = event.getSource();
        if (source == shareButton) {
            toggleContent();
        } else if (source == addMediaButton) {
            addMedia();
        } else if (source == removeMediaButton) {
            removeMedia();
        } else if (source == distributeButton) {
            toggleApp();
        } else if (source == frequencyButton) {
            // An empty field removes the setting, so the 30-second default applies again;
            // otherwise the digits are parsed and handed to the plugin.
            if (frequencyField.getText().length() == 0) {
                plugin.removeSetting(FREQUENCY);
            } else {
                plugin.setDiscoveryFrequency(Integer.parseInt(frequencyField.getText()));
            }
        } else if (source == startButton) {
            // A refused start leaves the flag and the start icon unchanged; a stop only asks the
            // sender, and the icon returns through resetDiscoveryIcon.
            if (!distributing) {
                if (sender.startSending(this)) {
                    distributing = true;
                    startButton.setIcon(plugin.stopIcon);
                }
            } else {
                sender.stopSending(this);
            }
        } else if (source == removeDeviceButton) {
            final DeviceItem item = (DeviceItem) deviceList.getSelectedValue();
            if (item != null) {
                // The device is dropped from the sender's table as well as from the list, keyed by
                // its address.
                sender.removeDevice(item.address);
                deviceModel.removeElement(item);
            }
        } else if (source == clearDevicesButton) {
            sender.clearDevices();
            deviceModel.clear();
        } else if (source == cancelButton) {
            final int row = transferTable.getSelectedRow();
            // The row's progress bar identifies the transfer to the plugin; nothing happens
            // without a selected row.
            if (row >= 0) {
                plugin.cancelTransfer((JProgressBar) transferModel.getValueAt(row, 3));
            }
        } else if (source == licenseButton) {
            // The license labels are refreshed only when the plugin reports that its configuration
            // was reloaded.
            if (plugin.reloadConfig()) {
                showLicense();
            }
        }
    }

    private void showLicense() {
        licenseLabel.setText(plugin.getBasePath());
        runningNoLabel.setText("Running number: " + plugin.getConfigDirectory());
    }

    private Icon stateIcon(final boolean shared) {
        return shared ? plugin.onIcon : plugin.offIcon;
    }

    /**
     * Lists the documents of the content folder with their saved states.
     */
    private void listContents() {
        final File[] files = new File(contentDir).listFiles();
        // listFiles returns null when the folder is missing or unreadable, which leaves the
        // documents tab empty.
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            final String name = files[i].getName();
            // Only plain files ending in ".jmm" are listed, shown without the suffix, so
            // "guide.jmm" appears as "guide"; it is shared unless the setting "content.guide" is
            // exactly "hidden", so a document with no saved state is shared.
            if (files[i].isFile() && name.endsWith(".jmm")) {
                final String text = name.substring(0, name.length() - ".jmm".length());
                final ContentItem item = new ContentItem(text,
                        !"hidden".equals(plugin.settings.getProperty("content." + text)));
                item.setIcon(stateIcon(item.shared));
                contents.add(item);
            }
        }
    }

    private void toggleContent() {
        final ContentItem item = (ContentItem) contentList.getSelectedValue();
        if (item == null) {
            return;
        }
        // The state flips first, then the plugin saves it under the shown name, then the icon
        // follows the new state.
        item.shared = !item.shared;
        if (item.shared) {
            plugin.shareContent(item.getText());
        } else {
            plugin.hideContent(item.getText());
        }
        item.setIcon(stateIcon(item.shared));
        contentList.repaint();
    }

    /**
     * Lists the application folders with their saved states and loads the
     * shared one for distribution.
     */
    private void listApps() {
        // The sender gets the apps folder even when that folder cannot be listed and the method
        // returns early.
        sender.setAppDirectory(appDir);
        final File[] folders = new File(appDir).listFiles();
        if (folders == null) {
            return;
        }
        Arrays.sort(folders);
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].isDirectory()) {
                // Unlike documents, an application counts as shared only when "j2meapp." plus the
                // folder name is exactly "shared", so folders with no saved state start hidden;
                // every folder so marked is passed to sendFolder in sorted order.
                final AppItem item = new AppItem(folders[i], "shared".equals(
                        plugin.settings.getProperty("j2meapp." + folders[i].getName())));
                item.setIcon(stateIcon(item.shared));
                appModel.addElement(item);
                if (item.shared) {
                    sender.sendFolder(item);
                }
            }
        }
    }

    /**
     * Makes the selected application the distributed one, or hides it when it
     * is already; only while no distribution runs.
     */
    private void toggleApp() {
        final AppItem item = (AppItem) appList.getSelectedValue();
        if (item == null) {
            return;
        }
        // The shared application may change only while the sender is idle; otherwise the request
        // is logged and nothing changes.
        if (!sender.isIdle()) {
            appendLog("Stop the distribution before changing the application");
            return;
        }
        // Hiding the shared application leaves none to distribute, so the sender gets null.
        if (item.shared) {
            item.shared = false;
            plugin.saveSharingState(item);
            sender.sendFolder(null);
        } else {
            // Sharing is exclusive: the loop marks only the selected item shared and every other
            // one hidden, and all their states are saved together.
            final ArrayList items = Collections.list(appModel.elements());
            for (int i = 0; i < items.size(); i++) {
                ((AppItem) items.get(i)).shared = items.get(i) == item;
            }
            plugin.saveSharingStates(items);
            sender.sendFolder(item);
        }
        // All icons are refreshed, not just the selected one, because sharing one application can
        // hide another.
        for (int i = 0; i < appModel.size(); i++) {
            final AppItem app = (AppItem) appModel.get(i);
            app.setIcon(stateIcon(app.shared));
        }
        appList.repaint();
    }

    private void addMedia() {
        final int type = mediaTypeBox.getSelectedIndex();
        final JFileChooser chooser = new JFileChooser(plugin.currentDirectory);
        // Only the first three types have an extension filter; any later type index opens the
        // chooser with no filter.
        if (type < MEDIA_EXTENSIONS.length) {
            chooser.setFileFilter(new ExtensionFileFilter(MEDIA_EXTENSIONS[type], mediaType(type) + " files"));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            final File file = chooser.getSelectedFile();
            // The chooser's last folder is saved so the next chooser opens there.
            plugin.setCurrentDirectory(chooser.getCurrentDirectory().getPath());
            final String key = mediaType(type) + "/" + file.getName();
            // The key is the type label, a slash and the file name, as "<label>/a.png", so a
            // second file with the same name and type is ignored even when it comes from another
            // folder.
            if (!mediaFiles.containsKey(key)) {
                mediaFiles.put(key, file);
                mediaModel.addElement(key);
                catalog.addFile(file.getName(), type);
            }
        }
    }

    private void removeMedia() {
        final String key = (String) mediaList.getSelectedValue();
        if (key != null) {
            // Splits at the first slash to recover the file name and, by looking the label up in
            // TYPE_LABELS, the type index the catalog stored it under.
            final int slash = key.indexOf('/');
            catalog.removeFile(key.substring(slash + 1),
                    Arrays.asList(MediaCatalog.TYPE_LABELS).indexOf(key.substring(0, slash)));
            mediaFiles.remove(key);
            mediaModel.removeElement(key);
        }
    }

    /**
     * @return the label of a media type, as the media catalog names it
     */
    static String mediaType(final int type) {
        // Any index outside the labels gives "unknown" rather than an exception.
        return type >= 0 && type < MediaCatalog.TYPE_LABELS.length ? MediaCatalog.TYPE_LABELS[type] : "unknown";
    }

    /**
     * @return the bytes of a media file added in the window, or null when it
     * was not added or cannot be read
     */
    final byte[] loadFileBytes(final int type, final String fileName) {
        // Only files added in this window are found, by the same "<label>/<name>" key that
        // addMedia built; the file is read again on every call.
        final File file = (File) mediaFiles.get(mediaType(type) + "/" + fileName);
        return file == null ? null : BluetoothServer.readFileBytes(file.getPath());
    }

    /**
     * Writes the media catalog as XML.
     */
    final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        // writeUTF writes a length prefix and modified UTF-8, and throws UTFDataFormatException
        // when the encoded XML exceeds 65535 bytes.
        dataOutputStream.writeUTF(catalog.toXmlString());
    }

    final void appendLog(final String text) {
        logArea.append(text + "\n");
    }

    /**
     * Adds a row to the transfers.
     * @return the progress bar of the row
     */
    final JProgressBar addProgressBar(final String type, final String fileName, final String description) {
        final JProgressBar bar = new JProgressBar();
        bar.setStringPainted(true);
        // The same bar object is shown in the row and returned, so the caller's updates appear in
        // the table and the cancel button can find the transfer by it.
        transferModel.addRow(new Object[] {type, fileName, description, bar});
        return bar;
    }

    /**
     * @return a listener that shows the status and the progress of a transfer
     * on its bar
     */
    final ProgressListener createSender(final JProgressBar bar) {
        // The bar is only a value drawn by a cell renderer, not a live component, so changes show
        // once the table repaints; setProgressMax and resetProgress do not repaint and appear at
        // the next repaint.
        return new ProgressListener() {
            @Override
            public void reportStatus(final String message) {
                bar.setString(message);
                refreshPanel();
            }

            @Override
            public void setProgressMax(final int value) {
                bar.setMaximum(value);
            }

            @Override
            public void setProgressValue(final int value) {
                bar.setValue(value);
                refreshPanel();
            }

            @Override
            public void resetProgress() {
                bar.setValue(0);
            }

            @Override
            public void onFinish() {
                refreshPanel();
            }
        };
    }

    final void refreshPanel() {
        transferTable.repaint();
    }

    /**
     * Shows a device found by the distribution.
     * @return the row of the device
     */
    public final synchronized DeviceItem addDevice(final DeviceEntry entry, final boolean hasService) {
        DeviceItem item = null;
        // Rows are matched by address with a linear search; a known device keeps its row and only
        // its status changes.
        for (int i = 0; i < deviceModel.size() && item == null; i++) {
            if (((DeviceItem) deviceModel.get(i)).address.equals(entry.address)) {
                item = (DeviceItem) deviceModel.get(i);
            }
        }
        if (item == null) {
            item = new DeviceItem(entry.address, entry.name, plugin.phoneIcon, deviceList);
            deviceModel.addElement(item);
        }
        // An empty status hides the status suffix, so a device with the service shows its name
        // alone.
        item.setStatus(hasService ? "" : "no OBEX push service");
        return item;
    }

    /**
     * @return the seconds to wait between two discovery rounds
     */
    public final int getDiscoveryFrequency() {
        // Parses the saved value on each call, giving 30 when none is saved.
        return Integer.parseInt(plugin.settings.getProperty(FREQUENCY, DEFAULT_FREQUENCY));
    }

    /**
     * Shows the start icon again once the distribution has stopped.
     */
    public final void resetDiscoveryIcon() {
        // Clearing the flag makes the next press of the start button call startSending again.
        distributing = false;
        startButton.setIcon(plugin.startIcon);
    }
}
