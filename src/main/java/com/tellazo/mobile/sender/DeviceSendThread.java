package com.tellazo.mobile.sender;

import com.tellazo.mobile.pcBluetooth.DeviceItem;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.swing.Icon;

/**
 * Sends every file in owner.appList to one device and updates its list item. Afterwards it clears
 * the entry's worker, saves the device table and closes the request.
 */
final class DeviceSendThread extends Thread {

    private DeviceItem item;
    private DeviceEntry entry;
    private int fileCount;
    private ServiceRequest sq;

    private BluetoothSender owner;

    DeviceSendThread(BluetoothSender owner, DeviceItem item, DeviceEntry entry, int fileCount, ServiceRequest sq) {
        super();
        this.owner = owner;
        this.item = item;
        this.entry = entry;
        this.fileCount = fileCount;
        this.sq = sq;
    }

    @Override
    public final void run() {
        Icon icon = item.getIcon();
        try {
            owner.sendingCount.incrementAndGet();
            System.out.println(" ++   m_sendingCount= " + owner.sendingCount.get());

            item.setIcon(owner.sendIcon);

            String service = entry.service;

            // The service is looked up again only for entries that need a refresh, and only on the
            // stack matched below. A service that is found is stored back.
            if (entry.needsRefresh()) {
                if ("bluesoleil".equals(LocalDevice.getProperty("bluecove.stack"))) {
                    RemoteDevice dev = new RemoteDeviceStub(entry.address);

                    service = owner.discovery.findService(dev.getBluetoothAddress());
                    if (service != null) {
                        owner.updateDevice(dev.getBluetoothAddress(), DeviceDiscovery.nameOf(dev), service);
                    }
                }
            }

            if (service == null) {
                item.setStatus("Service not found");
            } else {
                // fileCount is the list size counted when this thread was created. Each name and data
                // pair is read from the list at send time.
                for (int i = 0; i < fileCount; i++) {
                    String fileName = owner.appList.getName(i);
                    byte[] fileData = owner.appList.getData(i);

                    sq.sendToDevice(service, item, fileName, fileData);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Also runs after an exception, so the item is always restored and the count lowered again.
        // Restores the earlier icon only if nothing else replaced the send icon in the
        // meantime.
        if (item.getIcon() == owner.sendIcon) {
            item.setIcon(icon);
        }
        item.setSending(false);
        owner.sendingCount.decrementAndGet();

        System.out.println(" --  m_sendingCount= " + owner.sendingCount.get());
        entry.setWorker(null);
        owner.updateDeviceList();
        sq.close();
    }
}
