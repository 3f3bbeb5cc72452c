package com.tellazo.mobile.sender;

import java.util.List;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds the devices in range and looks up their OBEX Object Push service.
 */
final class DeviceDiscovery implements DiscoveryListener {

    private static final UUID OBEX_OBJECT_PUSH = new UUID(0x1105);

    /**
     * True while an inquiry runs.
     */
    volatile boolean inquiring = false;

    /**
     * The devices found by the last inquiry, each once.
     */
    List foundDevices = new Vector();

    private DiscoveryAgent agent;
    private BluetoothSender owner;

    private final Object searchLock = new Object();
    private volatile boolean searching;
    private String serviceUrl;

    DeviceDiscovery(BluetoothSender owner) throws BluetoothStateException {
        this.owner = owner;
        this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    }

    /**
     * Starts a general inquiry. Returns false when the stack refuses it.
     */
    boolean startInquiry() {
        foundDevices.clear();
        inquiring = true;
        try {
            if (agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                return true;
            }
        } catch (BluetoothStateException ex) {
            owner.setStatusText("Bluetooth discovery error " + ex.getMessage());
        }
        inquiring = false;
        return false;
    }

    void cancel() {
        agent.cancelInquiry(this);
    }

    /**
     * Returns the connection URL of the OBEX Object Push service of the device at address, or null
     * when it has none or cannot be reached.
     */
    String findService(String address) {
        synchronized (searchLock) {
            serviceUrl = null;
            searching = true;
            try {
                agent.searchServices(null, new UUID[] { OBEX_OBJECT_PUSH }, new RemoteDeviceStub(address), this);
                while (searching) {
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                return null;
            }
            return serviceUrl;
        }
    }

    /**
     * The friendly name of the device, else its address.
     */
    static String nameOf(RemoteDevice device) {
        try {
            String name = device.getFriendlyName(false);
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (Exception ex) {
        }
        return device.getBluetoothAddress();
    }

    @Override
    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (!foundDevices.contains(device)) {
            foundDevices.add(device);
        }
    }

    @Override
    public void inquiryCompleted(int discType) {
        inquiring = false;
    }

    @Override
    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        if (records.length > 0) {
            serviceUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    @Override
    public void serviceSearchCompleted(int transID, int respCode) {
        searching = false;
    }
}
