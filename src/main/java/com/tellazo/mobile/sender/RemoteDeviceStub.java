package com.tellazo.mobile.sender;

import javax.bluetooth.RemoteDevice;

/**
 * A remote device known only by its Bluetooth address.
 */
final class RemoteDeviceStub extends RemoteDevice {

    RemoteDeviceStub(String address) {
        super(address);
    }
}
