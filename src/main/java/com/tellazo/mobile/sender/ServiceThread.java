/*
 * Sends the request to one service on its own thread, then closes the request.
 */
package com.tellazo.mobile.sender;

final class ServiceThread extends Thread {

    private ServiceRequest sq;
    private String service;

    ServiceThread(BluetoothSender tf, ServiceRequest sq, String service) {
        super();
        this.sq = sq;
        this.service = service;
    }

    @Override
    public final void run() {
        sq.send(service);
        sq.close();
    }
}
