/*
 * Stand-in phone: a plain replacement for the phones the server talks to, which can't be had here.
 * It runs as its own JVM on BlueCove's emulator (-Dbluecove.stack=emulator); -Dbluecove.deviceID=N
 * picks its address, and the emulator's "<address>.deviceName" property its friendly name.
 *
 *   StandInPhone [folder]                   discoverable; with a folder it offers OBEX Object Push
 *                                           and saves each object it receives there
 *   StandInPhone client ADDRESS 50          content list
 *   StandInPhone client ADDRESS 51 NAME     one document
 *   StandInPhone client ADDRESS 52 NAME TYPE DESCRIPTION DETAIL   push a media file to a phone
 *   StandInPhone client ADDRESS 53          media catalog
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * Client mode blocks in request until serviceSearchCompleted clears searching and calls notifyAll,
 * then uses the URL of the last record whose service name attribute (0x0100) equals "Jmm Document
 * Server". It writes the request byte parsed as hex, plus any name or media fields, and reads that
 * request's reply. Except after a 52 push, it then writes a zero byte and waits for one byte back
 * before closing. Server mode gives each accepted OBEX session a new handler on the same folder; a
 * put keeps only the last path part of the NAME header as the file name.
 */
public class StandInPhone extends ServerRequestHandler implements DiscoveryListener {

    private final File folder;
    private String serviceUrl;
    private boolean searching = true;

    StandInPhone(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        if (args.length > 2 && args[0].equals("client")) {
            new StandInPhone(null).request(args);
            System.exit(0);
        }
        local.setDiscoverable(DiscoveryAgent.GIAC);
        SessionNotifier notifier = null;
        if (args.length > 0) {
            notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + new UUID(0x1105)
                    + ";name=OBEX Object Push");
        }
        System.out.println("phone " + local.getBluetoothAddress() + " " + local.getFriendlyName() + " ready");
        while (notifier != null) {
            notifier.acceptAndOpen(new StandInPhone(new File(args[0])));
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    @Override
    public int onPut(Operation op) {
        String name = null;
        try {
            HeaderSet headers = op.getReceivedHeaders();
            name = new File((String) headers.getHeader(HeaderSet.NAME)).getName();
            byte[] data = readAll(op.openInputStream(), -1);
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            out.write(data);
            out.close();
            System.out.println("received " + name + " " + headers.getHeader(HeaderSet.TYPE) + " " + data.length);
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            System.out.println("aborted " + name + " " + e.getMessage());
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    private static byte[] readAll(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while (out.size() != length && (n = in.read(buffer, 0, length < 0 ? buffer.length
                : Math.min(buffer.length, length - out.size()))) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Sends one request to the document server of the device at args[1] and prints the answer. */
    private void request(String[] args) throws Exception {
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        agent.searchServices(new int[] {0x0100}, new UUID[] {new UUID(0x1101)}, new RemoteDevice(args[1]) {}, this);
        synchronized (this) {
            while (searching) {
                wait();
            }
        }
        if (serviceUrl == null) {
            System.out.println("no document server at " + args[1]);
            return;
        }
        StreamConnection connection = (StreamConnection) Connector.open(serviceUrl);
        DataOutputStream out = connection.openDataOutputStream();
        DataInputStream in = connection.openDataInputStream();
        int request = Integer.parseInt(args[2], 16);
        out.writeByte(request);
        if (request == 0x51 || request == 0x52) {
            out.writeUTF(args[3]);
        }
        if (request == 0x52) {
            out.writeInt(Integer.parseInt(args[4]));
            out.writeUTF(args[5]);
            out.writeUTF(args[6]);
        }
        out.flush();
        if (request == 0x50) {
            in.readByte();
            int count = in.readByte();
            System.out.println("documents " + count);
            for (int i = 0; i < count; i++) {
                System.out.println(in.readUTF());
            }
        } else if (request == 0x51) {
            int length = in.readInt();
            System.out.println("bytes " + (length < 0 ? length : readAll(in, length).length));
        } else if (request == 0x53) {
            System.out.println(in.readUTF());
        }
        if (request != 0x52) {
            out.writeByte(0);
            out.flush();
            in.read();
        }
        connection.close();
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
    }

    public void inquiryCompleted(int discType) {
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            DataElement name = records[i].getAttributeValue(0x0100);
            if (name != null && "Jmm Document Server".equals(name.getValue())) {
                serviceUrl = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            }
        }
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        searching = false;
        notifyAll();
    }
}
