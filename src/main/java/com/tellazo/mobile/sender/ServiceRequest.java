/*
 * Pushes byte arrays as named files to a Bluetooth device with OBEX PUT operations. Both send and
 * sendToDevice go through put, which opens and connects the client session only when none is kept
 * and stores it in a field, so consecutive calls on one instance reuse one connection until close
 * drops it. send reports progress and a final status to the listener given at construction and
 * calls its onFinish at the end of every call. sendToDevice writes its status on a DeviceItem
 * instead and closes the session after a failure, so the next call reconnects.
 */
package com.tellazo.mobile.sender;

import com.tellazo.mobile.pcBluetooth.DeviceItem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Pushes files to a device over OBEX. The session opened by the first file is kept for the next
 * ones until close is called.
 */
final class ServiceRequest {

    /**
     * Bytes written per stream write; progress and the interrupt check happen once per chunk, so a
     * 1300-byte file takes three writes of 512, 512 and 276 bytes.
     */
    private static final int CHUNK_SIZE = 512;

    private ProgressListener listener;
    private String fileName;
    private byte[] fileData;

    /**
     * Open OBEX session shared by successive put calls; null means the next put must open and
     * connect one first.
     */
    private ClientSession session;

    /**
     * Leaves listener, file name and data unset, so on this instance only sendToDevice and close,
     * which take their file as arguments, are usable.
     */
    ServiceRequest() {
    }

    ServiceRequest(ProgressListener listener, String fileName, byte[] fileData) {
        this.listener = listener;
        this.fileName = fileName;
        this.fileData = fileData;
    }

    /**
     * Sends the file of this request, with status and progress to its listener. Returns true when
     * the device accepted it. Interrupting the calling thread cancels the transfer.
     */
    boolean send(String service) {
        try {
            listener.resetProgress();
            listener.reportStatus("Connecting...");
            boolean ok = put(service, fileName, fileData, listener);
            listener.reportStatus(ok ? fileName + " sent" : fileName + " refused");
            return ok;
        } catch (IOException ex) {
            // A cancel shows either as the InterruptedIOException that put throws itself or as any
            // I/O error raised while the thread's interrupt flag is set.
            if (ex instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) {
                listener.reportStatus("Transfer cancelled");
            } else {
                listener.reportStatus("Error: " + ex.getMessage());
            }
            return false;
        } finally {
            // Runs after the result is chosen, on acceptance, refusal and error alike, so the
            // listener learns of the end once per send.
            listener.onFinish();
        }
    }

    /**
     * Sends one file over the kept session, with its status on the device item.
     */
    boolean sendToDevice(String service, DeviceItem item, String name, byte[] data) {
        item.setStatus("Sending " + name);
        try {
            boolean ok = put(service, name, data, null);
            item.setStatus(ok ? name + " sent" : name + " refused");
            return ok;
        } catch (IOException ex) {
            item.setStatus(name + " failed: " + ex.getMessage());
            // Drops the session after any failure, so a later sendToDevice opens a fresh
            // connection instead of reusing the one that failed.
            close();
            return false;
        }
    }

    private boolean put(String service, String name, byte[] data, ProgressListener progress) throws IOException {
        // Connects only on the first put of a session; any reply to CONNECT other than OK is
        // turned into an IOException.
        if (session == null) {
            session = (ClientSession) Connector.open(service);
            HeaderSet reply = session.connect(null);
            if (reply.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
                throw new IOException("connection refused");
            }
        }
        HeaderSet headers = session.createHeaderSet();
        headers.setHeader(HeaderSet.NAME, name);
        headers.setHeader(HeaderSet.TYPE, MimeTypes.getMimeType(name));
        // The LENGTH header gives the receiver the total size before the body arrives.
        headers.setHeader(HeaderSet.LENGTH, Long.valueOf(data.length));
        if (progress != null) {
            progress.setProgressMax(data.length);
            progress.reportStatus("Sending " + name);
        }
        Operation op = session.put(headers);
        try {
            OutputStream os = op.openOutputStream();
            // The interrupt flag is checked before each chunk, so a cancel takes effect within one
            // chunk, and abort ends the PUT on the device's side before the exception reaches the
            // caller.
            for (int done = 0; done < data.length; done += CHUNK_SIZE) {
                if (Thread.currentThread().isInterrupted()) {
                    op.abort();
                    throw new InterruptedIOException("Transfer cancelled");
                }
                os.write(data, done, Math.min(CHUNK_SIZE, data.length - done));
                if (progress != null) {
                    // Progress counts bytes written, capped at the length: for 1300 bytes the
                    // values are 512, 1024 and 1300.
                    progress.setProgressValue(Math.min(done + CHUNK_SIZE, data.length));
                }
            }
            // Closing the stream ends the body, after which the response code tells whether the
            // device accepted the file.
            os.close();
            return op.getResponseCode() == ResponseCodes.OBEX_HTTP_OK;
        } finally {
            // The operation is closed on every path, the abort included, while the session stays
            // open for the next file.
            op.close();
        }
    }

    /**
     * Ends the session, if one is open.
     */
    void close() {
        // Disconnect and close are tried separately and their errors ignored, so the field is
        // cleared even when the link is already gone.
        if (session != null) {
            try {
                session.disconnect(null);
            } catch (IOException ex) {
            }
            try {
                session.close();
            } catch (IOException ex) {
            }
            session = null;
        }
    }
}
