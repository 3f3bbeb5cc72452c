package com.tellazo.mobile.pcBluetooth;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
  * This class handles the connections to the Bluetooth Server.
 *
 */
final class ConnectionHandler implements Runnable {
    /**
     * This is the server that receive all connections.
     */
    private BluetoothServer server;

    /**
     * This Vector keeps all connections until are handled.
     */
    private Vector pending;

    /**
     * The thread that take care of the connection.
     */
    private Thread thread;

    /**
     * The only constructor for this class.
     * @param btserver The server
     */
    ConnectionHandler(BluetoothServer btserver) {  
        this.server = btserver;
        this.pending = new Vector();
        this.thread = new Thread(this);
        thread.start();
    }

    /**
     * This method is invoked by the working thread. It loops until the server
     * is stopped. The method waits until a new connection arrives and
     * hands the first pending connection to the server.
     */
    @Override
    public final void run() {
        while (!this.server.isStopped()) {
            //section where calling thread waits for a new connection
            synchronized (this) {
                if (this.pending.size() == 0) {
                    try {
                        //waits until a new connection arrives
                        wait();
                    } catch (InterruptedException ex) {
                        //prints the error in the console and stops the handler
                        System.err.println("Unexpected exception: " + ex);
                        shutdown();
                        return;
                    }
                }
            }
            //this point is reached after a new connection arrives
            if (this.server.isStopped()) {
                //returns in case is stopped
                return;
            }
            //gets the first connection, hands it to the server and closes it
            StreamConnection sc = null;
            synchronized (this) {
                try {
                    //gets the next connection in vector
                    sc = (StreamConnection) this.pending.remove(0);
                    this.server.processConnection(sc);
                } catch (Exception ex) {
                	ex.printStackTrace();
                } finally {
                    try {
                        //closes in case it has the connection open
                        if (sc != null) {
                            sc.close();
                        }
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds this connection to the pending ones these vector, working thread
     * will take care of them when got notification.
     * @param con StreamConnection to add to pending ones vector.
     */
    protected final void addConnection(StreamConnection con) {
        synchronized (this) {
            this.pending.addElement(con);
            //Wakes up my thread.
            notify();
        }
    }

    /**
     * Stops this thread, closes all connections and gets out of handler.
     */
    private void shutdown() {
        /* shutdowns this handler */
        synchronized (this) {
            //notifies for getting out of this loop
            notify();
            //checks all connections still alive
            while (this.pending.size() != 0) {
                //closes every connection one by one
                StreamConnection sc = (StreamConnection)
                        this.pending.firstElement();
                this.pending.removeElementAt(0);
                try {
                    sc.close();
                } catch (IOException ex) {
                    //it doesnt matter for this state
                }
            }
        }

        /* waits until the working thread is dead */
        try {
            thread.join();
        } catch (InterruptedException ex) {
            //nothing else to do
        }
    }
}
