package com.tellazo.mobile.sender;

import app.util.StringCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the device table in one text file in the user's home folder. The first line holds the
 * selected address; each other line one device: address, name, service, has-service and last
 * seen time, separated by tabs.
 */
final class DeviceStore {

    private static final String ENCODING = "UTF-8";

    private DeviceStore() {
    }

    private static File file() {
        return new File(System.getProperty("user.home"), "jmmBtDevices.txt");
    }

    /**
     * Adds the saved devices to the table. A missing or unreadable file adds nothing.
     */
    static void load(Hashtable devices) {
        try {
            String[] lines = StringCodec.decodeString(Files.readAllBytes(file().toPath()), ENCODING).split("\n");
            for (int i = 1; i < lines.length; i++) {
                String[] fields = lines[i].split("\t", -1);
                if (fields.length == 5) {
                    DeviceEntry entry = new DeviceEntry();
                    entry.address = fields[0];
                    entry.name = fields[1];
                    entry.service = fields[2];
                    entry.setHasService(Boolean.valueOf(fields[3]).booleanValue());
                    entry.setLastSeen(Long.parseLong(fields[4]));
                    devices.put(entry.address, entry);
                }
            }
        } catch (Exception ex) {
            // no saved devices
        }
    }

    /**
     * Writes the whole table and the selected address, which may be null.
     */
    static synchronized void save(Hashtable devices, String selectedAddress) {
        StringBuffer sb = new StringBuffer(selectedAddress == null ? "" : selectedAddress).append('\n');
        Enumeration e = devices.elements();
        while (e.hasMoreElements()) {
            DeviceEntry entry = (DeviceEntry) e.nextElement();
            sb.append(entry.address).append('\t').append(entry.name).append('\t').append(entry.service)
                    .append('\t').append(entry.hasService).append('\t').append(entry.getLastSeen()).append('\n');
        }
        try {
            Files.write(file().toPath(), sb.toString().getBytes(ENCODING));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
