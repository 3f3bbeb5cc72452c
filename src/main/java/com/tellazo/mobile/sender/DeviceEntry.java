package com.tellazo.mobile.sender;

/**
 * One device of the device table: its address, name and OBEX push service.
 */
public class DeviceEntry {

    public String address;
    public String name;
    /**
     * The connection URL of the push service; a blank one stands for none.
     */
    public String service;

    boolean hasService;

    private long lastSeen;

    /**
     * The thread serving this device now, if any.
     */
    private Thread worker;

    public final void setHasService(boolean hasService) {
        this.hasService = hasService;
    }

    public final long getLastSeen() {
        return lastSeen;
    }

    public final void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public final void setWorker(Thread worker) {
        this.worker = worker;
    }

    /**
     * True when no worker is serving this device now.
     */
    public final boolean needsRefresh() {
        return worker == null || !worker.isAlive();
    }

    @Override
    public String toString() {
        return name;
    }
}
